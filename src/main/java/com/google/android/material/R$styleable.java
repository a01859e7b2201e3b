/*
 * Holds two kinds of static data: int constants whose values are small positions from 0 to 64, and
 * int arrays that are built once in the static initializer. Under the Android resource convention,
 * each array is an attribute list given to the styled-attribute API, and a position constant picks
 * one slot of the result. The code that reads these members decides which constant goes with which
 * array; nothing here links them. Apart from building the arrays, nothing runs at run time, and
 * the class is never instantiated.
 */
package com.google.android.material;

/**
 * Final, with a private constructor and only static members, so it is used only as a namespace.
 * The scalar fields are Java constant expressions, so each class that reads one keeps the literal
 * value it saw when that class was built. A change to a value here reaches a caller only after
 * that caller is rebuilt as well.
 */
public final class R$styleable {
  /**
   * Each scalar is a position, not an identifier. A = 6 makes sense only against an array with at
   * least 7 entries; reading index 6 of a shorter Java array such as j, which has 2 entries,
   * throws ArrayIndexOutOfBoundsException. Many names share one value, so equal values imply no
   * shared meaning.
   */
  public static final int A = 6;
  
  public static final int A0 = 14;
  
  public static final int A1 = 5;
  
  public static final int A3 = 9;
  
  public static final int A4 = 4;
  
  public static final int A5 = 6;
  
  public static final int A6 = 23;
  
  public static final int A7 = 32;
  
  public static final int B = 7;
  
  public static final int B0 = 15;
  
  public static final int B1 = 6;
  
  public static final int B2 = 0;
  
  public static final int B4 = 5;
  
  public static final int B5 = 7;
  
  public static final int B6 = 24;
  
  public static final int B7 = 33;
  
  public static final int C = 8;
  
  public static final int C0 = 16;
  
  public static final int C1 = 7;
  
  public static final int C2 = 1;
  
  public static final int C3 = 0;
  
  public static final int C4 = 6;
  
  public static final int C5 = 8;
  
  public static final int C6 = 25;
  
  public static final int C7 = 34;
  
  public static final int D0 = 17;
  
  public static final int D1 = 8;
  
  public static final int D2 = 2;
  
  public static final int D3 = 1;
  
  public static final int D4 = 7;
  
  public static final int D5 = 9;
  
  public static final int D7 = 35;
  
  public static final int E = 0;
  
  public static final int E0 = 18;
  
  public static final int E1 = 9;
  
  public static final int E3 = 2;
  
  public static final int E4 = 8;
  
  /**
   * The values jump from 9 at D5 to 32 here. Positions need not run on without gaps from one name
   * to the next, so never work out one constant from a neighbour's value.
   */
  public static final int E5 = 32;
  
  public static final int E6 = 0;
  
  public static final int E7 = 36;
  
  public static final int F = 1;
  
  public static final int F0 = 19;
  
  public static final int F1 = 10;
  
  public static final int F2 = 0;
  
  public static final int F3 = 3;
  
  public static final int F4 = 9;
  
  public static final int F5 = 33;
  
  public static final int F6 = 1;
  
  public static final int F7 = 37;
  
  public static final int G = 2;
  
  public static final int G0 = 20;
  
  public static final int G1 = 11;
  
  public static final int G2 = 1;
  
  public static final int G3 = 4;
  
  public static final int G4 = 10;
  
  public static final int G5 = 34;
  
  public static final int G6 = 2;
  
  public static final int G7 = 38;
  
  public static final int H = 3;
  
  public static final int H0 = 21;
  
  public static final int H1 = 12;
  
  public static final int H3 = 5;
  
  public static final int H4 = 11;
  
  public static final int H5 = 35;
  
  public static final int H6 = 3;
  
  public static final int H7 = 39;
  
  public static final int I = 4;
  
  public static final int I0 = 22;
  
  public static final int I1 = 13;
  
  public static final int I2 = 0;
  
  public static final int I3 = 6;
  
  public static final int I4 = 12;
  
  public static final int I5 = 36;
  
  public static final int I6 = 5;
  
  public static final int I7 = 40;
  
  public static final int J = 5;
  
  public static final int J0 = 23;
  
  public static final int J1 = 14;
  
  public static final int J3 = 10;
  
  public static final int J4 = 13;
  
  public static final int J5 = 37;
  
  public static final int J6 = 6;
  
  public static final int J7 = 41;
  
  public static final int K = 6;
  
  public static final int K0 = 24;
  
  public static final int K1 = 15;
  
  public static final int K2 = 0;
  
  public static final int K3 = 11;
  
  public static final int K4 = 14;
  
  public static final int K5 = 38;
  
  public static final int K6 = 7;
  
  public static final int K7 = 42;
  
  public static final int L = 7;
  
  public static final int L0 = 25;
  
  public static final int L1 = 16;
  
  public static final int L2 = 1;
  
  public static final int L4 = 15;
  
  public static final int L5 = 39;
  
  public static final int L6 = 8;
  
  public static final int L7 = 43;
  
  public static final int M = 8;
  
  public static final int M0 = 26;
  
  public static final int M1 = 17;
  
  public static final int M2 = 2;
  
  public static final int M3 = 0;
  
  public static final int M4 = 16;
  
  public static final int M5 = 40;
  
  public static final int M6 = 9;
  
  public static final int M7 = 44;
  
  public static final int N = 9;
  
  public static final int N0 = 27;
  
  public static final int N1 = 18;
  
  public static final int N2 = 3;
  
  public static final int N3 = 1;
  
  public static final int N4 = 17;
  
  public static final int N5 = 41;
  
  public static final int N6 = 10;
  
  public static final int N7 = 45;
  
  public static final int O = 10;
  
  public static final int O0 = 28;
  
  public static final int O1 = 19;
  
  public static final int O2 = 4;
  
  public static final int O4 = 18;
  
  public static final int O5 = 42;
  
  public static final int O6 = 12;
  
  public static final int O7 = 46;
  
  public static final int P0 = 29;
  
  public static final int P2 = 5;
  
  public static final int P3 = 0;
  
  public static final int P4 = 19;
  
  public static final int P5 = 43;
  
  public static final int P6 = 17;
  
  public static final int P7 = 47;
  
  public static final int Q = 0;
  
  public static final int Q0 = 30;
  
  public static final int Q1 = 0;
  
  public static final int Q2 = 6;
  
  public static final int Q3 = 1;
  
  public static final int Q4 = 20;
  
  public static final int Q5 = 44;
  
  public static final int Q6 = 19;
  
  public static final int Q7 = 48;
  
  public static final int R0 = 31;
  
  public static final int R1 = 1;
  
  public static final int R2 = 7;
  
  public static final int R7 = 49;
  
  public static final int S = 0;
  
  public static final int S0 = 32;
  
  public static final int S2 = 8;
  
  public static final int S3 = 0;
  
  public static final int S4 = 0;
  
  public static final int S5 = 0;
  
  public static final int S6 = 0;
  
  public static final int S7 = 50;
  
  public static final int T = 1;
  
  public static final int T0 = 33;
  
  public static final int T1 = 0;
  
  public static final int T2 = 9;
  
  public static final int T3 = 1;
  
  public static final int T5 = 1;
  
  public static final int T7 = 51;
  
  public static final int U = 2;
  
  public static final int U0 = 34;
  
  public static final int U1 = 2;
  
  public static final int U2 = 10;
  
  public static final int U4 = 0;
  
  public static final int U5 = 2;
  
  public static final int U6 = 0;
  
  public static final int U7 = 52;
  
  public static final int V = 3;
  
  public static final int V0 = 35;
  
  public static final int V1 = 3;
  
  public static final int V2 = 11;
  
  public static final int V3 = 0;
  
  public static final int V4 = 1;
  
  public static final int V5 = 3;
  
  public static final int V6 = 1;
  
  public static final int V7 = 53;
  
  public static final int W = 4;
  
  public static final int W0 = 36;
  
  public static final int W1 = 4;
  
  public static final int W2 = 12;
  
  public static final int W3 = 1;
  
  public static final int W5 = 4;
  
  public static final int W6 = 2;
  
  public static final int W7 = 54;
  
  public static final int X = 5;
  
  public static final int X0 = 37;
  
  public static final int X1 = 5;
  
  public static final int X2 = 13;
  
  public static final int X3 = 2;
  
  public static final int X4 = 0;
  
  public static final int X5 = 5;
  
  public static final int X6 = 3;
  
  /**
   * From here on, the values 57 to 64 (X7 through e8) are past the last index of every array in
   * this file except T6. T6 has 65 entries, so it accepts positions 0 to 64.
   */
  public static final int X7 = 57;
  
  public static final int Y = 6;
  
  public static final int Y0 = 39;
  
  public static final int Y2 = 14;
  
  public static final int Y5 = 6;
  
  public static final int Y6 = 4;
  
  public static final int Y7 = 58;
  
  public static final int Z = 7;
  
  public static final int Z0 = 40;
  
  public static final int Z1 = 0;
  
  public static final int Z2 = 15;
  
  public static final int Z3 = 0;
  
  public static final int Z4 = 0;
  
  public static final int Z5 = 7;
  
  public static final int Z6 = 5;
  
  public static final int Z7 = 59;
  
  /**
   * Final, but set only in the static initializer. Java's definite-assignment rule makes that
   * block the one place each array reference is assigned, exactly once, when the class
   * initializes. The reference is final but the elements are not, and all readers share this one
   * instance, so callers must treat the contents as read-only.
   */
  public static final int[] a;
  
  public static final int a0 = 8;
  
  public static final int a1 = 41;
  
  public static final int a2 = 1;
  
  public static final int a3 = 16;
  
  public static final int a4 = 1;
  
  public static final int a7 = 6;
  
  public static final int a8 = 60;
  
  public static final int b = 0;
  
  public static final int b0 = 9;
  
  public static final int b3 = 19;
  
  public static final int b4 = 2;
  
  public static final int b5 = 0;
  
  public static final int b6 = 0;
  
  public static final int b7 = 7;
  
  public static final int b8 = 61;
  
  public static final int c = 1;
  
  public static final int c0 = 10;
  
  public static final int c1 = 0;
  
  public static final int c2 = 0;
  
  public static final int c3 = 20;
  
  public static final int c5 = 1;
  
  public static final int c7 = 8;
  
  public static final int c8 = 62;
  
  public static final int d = 2;
  
  public static final int d0 = 11;
  
  public static final int d1 = 1;
  
  public static final int d2 = 1;
  
  public static final int d4 = 0;
  
  public static final int d5 = 2;
  
  public static final int d6 = 0;
  
  public static final int d7 = 9;
  
  public static final int d8 = 63;
  
  public static final int e = 3;
  
  public static final int e0 = 12;
  
  public static final int e1 = 2;
  
  public static final int e2 = 2;
  
  public static final int e3 = 0;
  
  public static final int e4 = 1;
  
  public static final int e5 = 3;
  
  public static final int e6 = 1;
  
  public static final int e7 = 10;
  
  public static final int e8 = 64;
  
  public static final int f = 4;
  
  public static final int f0 = 13;
  
  public static final int f1 = 3;
  
  public static final int f2 = 3;
  
  public static final int f3 = 1;
  
  public static final int f4 = 2;
  
  public static final int f5 = 4;
  
  public static final int f6 = 2;
  
  public static final int f7 = 11;
  
  public static final int[] f8;
  
  public static final int g = 5;
  
  public static final int g0 = 14;
  
  public static final int g1 = 4;
  
  public static final int g2 = 4;
  
  public static final int g3 = 2;
  
  public static final int g5 = 5;
  
  public static final int g6 = 3;
  
  public static final int g7 = 12;
  
  public static final int g8 = 0;
  
  public static final int h = 6;
  
  public static final int h0 = 15;
  
  public static final int h1 = 5;
  
  public static final int h2 = 5;
  
  public static final int h4 = 0;
  
  public static final int h5 = 6;
  
  public static final int h6 = 4;
  
  public static final int h7 = 13;
  
  public static final int h8 = 1;
  
  public static final int i = 7;
  
  public static final int i0 = 16;
  
  public static final int i1 = 6;
  
  public static final int i2 = 6;
  
  public static final int i3 = 1;
  
  public static final int i4 = 1;
  
  public static final int i5 = 7;
  
  public static final int i6 = 5;
  
  public static final int i7 = 14;
  
  public static final int i8 = 2;
  
  public static final int j2 = 7;
  
  public static final int j3 = 2;
  
  public static final int j4 = 2;
  
  public static final int j5 = 8;
  
  public static final int j6 = 6;
  
  public static final int j7 = 15;
  
  public static final int[] j8;
  
  public static final int k = 0;
  
  public static final int k0 = 3;
  
  public static final int k1 = 0;
  
  public static final int k2 = 17;
  
  public static final int k3 = 3;
  
  public static final int k4 = 3;
  
  public static final int k5 = 9;
  
  public static final int k6 = 7;
  
  public static final int k7 = 16;
  
  public static final int k8 = 0;
  
  public static final int l = 1;
  
  public static final int l1 = 1;
  
  public static final int l2 = 18;
  
  public static final int l3 = 4;
  
  public static final int l4 = 4;
  
  public static final int l6 = 8;
  
  public static final int l7 = 17;
  
  public static final int l8 = 1;
  
  public static final int m0 = 0;
  
  public static final int m1 = 2;
  
  public static final int m2 = 19;
  
  public static final int m3 = 6;
  
  public static final int m4 = 5;
  
  public static final int m5 = 0;
  
  public static final int m6 = 9;
  
  public static final int m7 = 18;
  
  public static final int m8 = 2;
  
  public static final int n = 0;
  
  public static final int n0 = 1;
  
  public static final int n2 = 20;
  
  public static final int n3 = 7;
  
  public static final int n4 = 6;
  
  public static final int n5 = 1;
  
  public static final int n6 = 10;
  
  public static final int n7 = 19;
  
  public static final int n8 = 3;
  
  public static final int o = 1;
  
  public static final int o0 = 2;
  
  public static final int o1 = 0;
  
  public static final int o2 = 21;
  
  public static final int o3 = 8;
  
  public static final int o4 = 7;
  
  public static final int o5 = 2;
  
  public static final int o6 = 11;
  
  public static final int o7 = 20;
  
  public static final int o8 = 4;
  
  public static final int p = 2;
  
  public static final int p0 = 3;
  
  public static final int p1 = 1;
  
  public static final int p2 = 24;
  
  public static final int p3 = 9;
  
  public static final int p4 = 8;
  
  public static final int p5 = 3;
  
  public static final int p6 = 12;
  
  public static final int p7 = 21;
  
  public static final int p8 = 5;
  
  public static final int q = 3;
  
  public static final int q0 = 4;
  
  public static final int q2 = 25;
  
  public static final int q4 = 9;
  
  public static final int q5 = 4;
  
  public static final int q6 = 13;
  
  public static final int q7 = 22;
  
  public static final int q8 = 6;
  
  public static final int r = 4;
  
  public static final int r0 = 5;
  
  public static final int r1 = 0;
  
  public static final int r3 = 0;
  
  public static final int r4 = 10;
  
  public static final int r5 = 5;
  
  public static final int r6 = 14;
  
  public static final int r7 = 23;
  
  public static final int s = 5;
  
  public static final int s0 = 6;
  
  public static final int s1 = 1;
  
  public static final int s2 = 0;
  
  public static final int s3 = 1;
  
  public static final int s5 = 6;
  
  public static final int s6 = 15;
  
  public static final int s7 = 24;
  
  public static final int t = 6;
  
  public static final int t0 = 7;
  
  public static final int t1 = 2;
  
  public static final int t3 = 2;
  
  public static final int t4 = 0;
  
  public static final int t5 = 9;
  
  public static final int t6 = 16;
  
  public static final int t7 = 25;
  
  public static final int[] u;
  
  public static final int u0 = 8;
  
  public static final int u2 = 0;
  
  public static final int u3 = 3;
  
  public static final int u4 = 1;
  
  public static final int u5 = 10;
  
  public static final int u6 = 17;
  
  public static final int u7 = 26;
  
  public static final int v = 1;
  
  public static final int v0 = 9;
  
  public static final int v1 = 0;
  
  public static final int v2 = 1;
  
  public static final int v3 = 4;
  
  public static final int v6 = 18;
  
  public static final int v7 = 27;
  
  public static final int w = 2;
  
  public static final int w0 = 10;
  
  public static final int w1 = 1;
  
  public static final int w3 = 5;
  
  public static final int w4 = 0;
  
  public static final int w5 = 0;
  
  public static final int w6 = 19;
  
  public static final int w7 = 28;
  
  public static final int x = 3;
  
  public static final int x0 = 11;
  
  public static final int x1 = 2;
  
  public static final int x2 = 0;
  
  public static final int x3 = 6;
  
  public static final int x4 = 1;
  
  public static final int x5 = 3;
  
  public static final int x6 = 20;
  
  public static final int x7 = 29;
  
  public static final int y = 4;
  
  public static final int y0 = 12;
  
  public static final int y1 = 3;
  
  public static final int y2 = 1;
  
  public static final int y3 = 7;
  
  public static final int y4 = 2;
  
  public static final int y5 = 4;
  
  public static final int y6 = 21;
  
  public static final int y7 = 30;
  
  public static final int z = 5;
  
  public static final int z0 = 13;
  
  public static final int z1 = 4;
  
  public static final int z2 = 2;
  
  public static final int z3 = 8;
  
  public static final int z4 = 3;
  
  public static final int z5 = 5;
  
  public static final int z6 = 22;
  
  public static final int z7 = 31;
  
  /**
   * The rest of the array references are declared here, after the scalars. Each is assigned once
   * in the static initializer and keeps a fixed length afterwards, and that length limits which
   * position constants can be used with it.
   */
  public static final int[] A2;
  
  public static final int[] B3;
  
  public static final int[] D;
  
  public static final int[] D6;
  
  public static final int[] E2;
  
  public static final int[] H2;
  
  public static final int[] J2;
  
  public static final int[] L3;
  
  public static final int[] O3;
  
  public static final int[] P;
  
  public static final int[] P1;
  
  public static final int[] R;
  
  public static final int[] R3;
  
  public static final int[] R4;
  
  public static final int[] R5;
  
  public static final int[] R6;
  
  public static final int[] S1;
  
  public static final int[] T4;
  
  public static final int[] T6;
  
  public static final int[] U3;
  
  public static final int[] W4;
  
  public static final int[] Y1;
  
  public static final int[] Y3;
  
  public static final int[] Y4;
  
  public static final int[] a5;
  
  public static final int[] a6;
  
  public static final int[] b1;
  
  public static final int[] b2;
  
  public static final int[] c4;
  
  public static final int[] c6;
  
  public static final int[] d3;
  
  public static final int[] g4;
  
  public static final int[] h3;
  
  public static final int[] j;
  
  public static final int[] j0;
  
  public static final int[] j1;
  
  public static final int[] l0;
  
  public static final int[] l5;
  
  public static final int[] m;
  
  public static final int[] n1;
  
  public static final int[] q1;
  
  public static final int[] q3;
  
  public static final int[] r2;
  
  public static final int[] s4;
  
  public static final int[] t2;
  
  public static final int[] u1;
  
  public static final int[] v4;
  
  public static final int[] v5;
  
  public static final int[] w2;
  
  static {
    // Eight entries, so valid positions are 0 to 7. In every array in this block the values rise
    // strictly with no repeats. Keep that order when you add an entry: a slot's position is its
    // index in the sorted list, so inserting a value moves every later slot up by one and silently
    // shifts the meaning of each index constant at or above that point. The Android
    // styled-attribute API also expects its attribute lists in ascending order.
    a = new int[] { 16842964, 16843919, 16844096, 2130969025, 2130969078, 2130969339, 2130969340, 2130969838 };
    // Two entries, so only positions 0 and 1 are in range.
    j = new int[] { 2130969336, 2130969337 };
    // Seven entries, positions 0 to 6.
    m = new int[] { 2130968650, 2130968661, 2130968663, 2130969189, 2130969440, 2130969560, 2130970046 };
    // Nine entries, positions 0 to 8; the one smaller value comes first, as the ascending order
    // requires.
    u = new int[] { 16843065, 2130969179, 2130969224, 2130969483, 2130969748, 2130969750, 2130970019, 2130970022, 2130970024 };
    // Eleven entries. The consecutive values 2130969090 through 2130969094 sit at positions 2 to
    // 6, so a new value placed before them would move all five.
    D = new int[] { 2130968658, 2130969025, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969182, 2130969572, 2130969574, 2130969575 };
    // A single entry, so only the constants equal to 0 are in range for this array.
    P = new int[] { 2130969237 };
    // Eighteen entries. The value 2130969741 is at position 16 here, at position 0 in R3 and at 21
    // in v4. A position found in one array must never be reused for another, even when both arrays
    // hold the same value.
    R = new int[] { 16843039, 16843840, 2130968658, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130968676, 2130968677, 2130968678, 2130969167, 2130969572, 2130969574, 2130969575, 2130969578, 2130969741, 2130969744 };
    // Thirteen entries. The value 2130968854 is at position 10 here but at position 3 in l5,
    // because l5 also holds 2130968853, which this array lacks.
    j0 = new int[] { 16843071, 16843072, 2130968728, 2130968729, 2130968730, 2130968732, 2130968733, 2130968734, 2130968851, 2130968852, 2130968854, 2130968855, 2130968857 };
    // Forty-two entries, so the last position is 41. It is one of the three longest arrays in this
    // block, with v5 at 45 and T6 at 65.
    l0 = new int[] { 16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968758, 2130968759, 2130968762, 2130968763, 2130968765, 2130968766, 2130968767, 2130968769, 2130968770, 2130968771, 2130968772, 2130968773, 2130968774, 2130968775, 2130968780, 2130968781, 2130968782, 2130968784, 2130968799, 2130968800, 2130968801, 2130968802, 2130968803, 2130968804, 2130968805, 2130969037, 2130969180, 2130969204, 2130969208, 2130969690, 2130969741, 2130969744, 2130969752, 2130969927, 2130969936 };
    b1 = new int[] { 2130968757, 2130968776, 2130968777, 2130968778, 2130969737, 2130969760, 2130969761 };
    j1 = new int[] { 2130969225, 2130969227, 2130969228 };
    n1 = new int[] { 2130968795, 2130968798 };
    q1 = new int[] { 2130968796, 2130969421, 2130969738 };
    // Twenty entries, positions 0 to 19. The seven consecutive values 2130969080 to 2130969086
    // fill positions 3 to 9, and 2130969089 follows at 10 because 2130969087 and 2130969088 are
    // absent.
    u1 = new int[] { 2130968810, 2130968811, 2130968858, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969089, 2130969162, 2130969443, 2130969726, 2130969728, 2130969839, 2130969964, 2130969966, 2130969967, 2130969978 };
    P1 = new int[] { 2130969274, 2130969275 };
    S1 = new int[] { 2130968809, 2130969025, 2130969087, 2130969180, 2130969752, 2130969757 };
    Y1 = new int[] { 2130968668, 2130968669 };
    // Twenty-six entries. The eleven consecutive values 2130969095 to 2130969105 fill positions 6
    // to 16, and the last position, 25, holds the largest value.
    b2 = new int[] { 16842766, 2130968658, 2130968659, 2130968685, 2130969025, 2130969037, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969180, 2130969190, 2130969442, 2130969615, 2130969690, 2130969741, 2130969744, 2130969752, 2130970041 };
    // One entry, equal to the first entry of Y1. Position 0 therefore gives the same value in both
    // arrays, while position 1 exists only in Y1.
    r2 = new int[] { 2130968668 };
    t2 = new int[] { 2130969251, 2130969343 };
    w2 = new int[] { 16843017, 16843264, 2130969163 };
    A2 = new int[] { 2130969572, 2130969574, 2130969575, 2130969578 };
    E2 = new int[] { 2130969222, 2130969226 };
    H2 = new int[] { 16843296 };
    J2 = new int[] { 16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968658, 2130968659, 2130968867, 2130969025, 2130969203, 2130969205, 2130969206, 2130969207, 2130969209, 2130969210, 2130969690, 2130969741, 2130969744, 2130969840, 2130969841 };
    d3 = new int[] { 2130968756, 2130969737, 2130969761 };
    // Ten entries. The single smaller value takes position 0, so the three consecutive values at
    // the end fill positions 7 to 9.
    h3 = new int[] { 16843277, 2130968914, 2130968915, 2130968916, 2130968917, 2130969557, 2130969634, 2130970072, 2130970073, 2130970074 };
    // Ten entries. Four consecutive smaller values come first at positions 0 to 3, and the same
    // four values open J2 at positions 1 to 4, one place later.
    q3 = new int[] { 16843191, 16843192, 16843193, 16843194, 2130969235, 2130969244, 2130969245, 2130969252, 2130969253, 2130969257 };
    // Twelve entries. The single smaller value at position 0 pushes every larger value one place
    // later than its rank among the larger values alone.
    B3 = new int[] { 16843237, 2130968731, 2130968758, 2130968760, 2130968761, 2130968762, 2130969690, 2130969741, 2130969744, 2130969834, 2130969840, 2130969841 };
    // Holds the same two values as O3 on the next line, but it is a separate array object.
    // Changing one leaves the other as it was, so an edit meant for both must be made in both
    // places.
    L3 = new int[] { 2130968722, 2130970042 };
    O3 = new int[] { 2130968722, 2130970042 };
    // Two entries. The same two values also close R and v4 and appear in the middle of several
    // other arrays, always at different positions from here.
    R3 = new int[] { 2130969741, 2130969744 };
    U3 = new int[] { 16843958, 16844159, 2130969342 };
    Y3 = new int[] { 16842804, 16844159, 2130969342 };
    c4 = new int[] { 2130969549, 2130969845, 2130969965 };
    // Eleven entries, positions 0 to 10. Its last value also appears in q3 and v4, at positions 9
    // and 19 respectively.
    g4 = new int[] { 2130968658, 2130969025, 2130969234, 2130969239, 2130969240, 2130969243, 2130969255, 2130969256, 2130969257, 2130969264, 2130969477 };
    s4 = new int[] { 2130969172, 2130969478 };
    // Twenty-three entries, positions 0 to 22. Three smaller values lead, so the first larger
    // value is at position 3.
    v4 = new int[] { 16842964, 16842973, 16843039, 2130969025, 2130969172, 2130969234, 2130969236, 2130969238, 2130969239, 2130969240, 2130969241, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969254, 2130969257, 2130969477, 2130969741, 2130969744 };
    R4 = new int[] { 2130969421 };
    T4 = new int[] { 2130969484, 2130970045 };
    W4 = new int[] { 2130969230 };
    Y4 = new int[] { 2130968675 };
    // Ten entries. The value 2130968867 is absent from the run, so 2130968868 is at position 5
    // rather than 6.
    a5 = new int[] { 2130968862, 2130968863, 2130968864, 2130968865, 2130968866, 2130968868, 2130968869, 2130968870, 2130968871, 2130968872 };
    // Eleven entries. The consecutive values 2130968851 to 2130968857 fill positions 0 to 6, and
    // four larger values follow at 7 to 10.
    l5 = new int[] { 2130968851, 2130968852, 2130968853, 2130968854, 2130968855, 2130968856, 2130968857, 2130969741, 2130969744, 2130969840, 2130969841 };
    // Forty-five entries, positions 0 to 44. Six smaller values lead, and the run of twenty-two
    // consecutive values from 2130969765 to 2130969786 fills positions 10 to 31.
    v5 = new int[] { 16842766, 16842788, 16842927, 16843078, 16843486, 16843487, 2130969170, 2130969171, 2130969262, 2130969263, 2130969765, 2130969766, 2130969767, 2130969768, 2130969769, 2130969770, 2130969771, 2130969772, 2130969773, 2130969774, 2130969775, 2130969776, 2130969777, 2130969778, 2130969779, 2130969780, 2130969781, 2130969782, 2130969783, 2130969784, 2130969785, 2130969786, 2130969947, 2130969948, 2130969949, 2130969950, 2130969951, 2130969955, 2130969956, 2130969957, 2130969961, 2130970019, 2130970020, 2130970021, 2130970023 };
    R5 = new int[] { 16843039, 2130968614, 2130968633, 2130968655, 2130968658, 2130968659, 2130969025, 2130969438 };
    a6 = new int[] { 2130970042 };
    // Twenty-six entries. The value 2130969888 is absent, so 2130969889 is at position 23 rather
    // than 24, and the last three values are each one place earlier than a full run would put
    // them.
    c6 = new int[] { 2130969865, 2130969866, 2130969867, 2130969868, 2130969869, 2130969870, 2130969871, 2130969872, 2130969873, 2130969874, 2130969875, 2130969876, 2130969877, 2130969878, 2130969879, 2130969880, 2130969881, 2130969882, 2130969883, 2130969884, 2130969885, 2130969886, 2130969887, 2130969889, 2130969890, 2130969891 };
    // Twenty-two entries. The first seventeen are the smaller values, so the five larger ones take
    // positions 17 to 21.
    D6 = new int[] { 16842901, 16842902, 16842903, 16842904, 16842905, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843660, 16843692, 16843869, 16843958, 16843959, 16844165, 2130969151, 2130969160, 2130969897, 2130969931, 2130970037 };
    R6 = new int[] { 2130969929 };
    // Sixty-five entries, the longest array here, with positions 0 to 64. It is the only array
    // that can take the position constants from 57 up to 64. Because it has the most slots, an
    // insertion near its start would shift more index constants than anywhere else.
    T6 = new int[] { 16842766, 16842906, 16843039, 16843071, 16843088, 2130968691, 2130968692, 2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 2130968698, 2130968699, 2130968700, 2130968701, 2130968873, 2130968874, 2130968875, 2130968876, 2130968877, 2130968878, 2130969029, 2130969030, 2130969031, 2130969032, 2130969033, 2130969034, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969046, 2130969079, 2130969175, 2130969176, 2130969177, 2130969178, 2130969183, 2130969184, 2130969185, 2130969186, 2130969582, 2130969583, 2130969584, 2130969585, 2130969586, 2130969596, 2130969597, 2130969598, 2130969611, 2130969612, 2130969613, 2130969741, 2130969744, 2130969826, 2130969827, 2130969828, 2130969829, 2130969830, 2130969849, 2130969850, 2130969851 };
    // Three entries. Its first value also starts j8, Y3 and l0, where it likewise sits at position
    // 0.
    f8 = new int[] { 16842804, 2130969035, 2130969036 };
    // Seven entries. It is the final assignment, so once this line runs every array field in the
    // class has its value.
    j8 = new int[] { 16842804, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968658 };
  }
  
  /**
   * Private and empty, so no instance can be made from outside. Reading a scalar constant does not
   * initialize the class, because Java inlines such constants. Only the first access to a
   * non-constant static such as an array runs the initializer above.
   */
  private R$styleable() {}
}
