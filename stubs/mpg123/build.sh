#!/usr/bin/env bash
# placeholder until the native library lands
exit 0
