/*
 * Describes one step in a graph of work requests: the requests to run together, an optional unique
 * name with its existing-work policy, and the parent steps that must run first. enqueue hands the
 * step to an EnqueueRunnable on the background executor and returns that runnable's operation. The
 * id lists are built once in the constructor, and hasCycle walks the parent links to find a
 * request that depends on itself.
 */
package androidx.work.impl;

import android.text.TextUtils;

import androidx.work.ExistingWorkPolicy;
import androidx.work.Logger;
import androidx.work.Operation;
import androidx.work.WorkContinuation;
import androidx.work.WorkRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import androidx.work.impl.utils.EnqueueRunnable;

public class WorkContinuationImpl extends WorkContinuation {

	private static final String TAG = Logger
			.tagWithPrefix("WorkContinuationImpl");

	private final WorkManagerImpl workManagerImpl;
	private final String name;
	private final ExistingWorkPolicy policy;
	private final List<? extends WorkRequest> work;
	private final List<String> ids;
	private final List<String> allIds;
	private final List<WorkContinuationImpl> parents;
	private boolean enqueued;
	private Operation operation;

	/**
	 * Depth-first walk toward the roots: prerequisiteIds holds the ids of current and of every
	 * step below it on the path, so a direct parent sharing any of them closes a loop. The ids are
	 * removed on the way back, so sibling branches start from the same path set.
	 */
	private static boolean containsCycle(WorkContinuationImpl current,
			Set<String> prerequisiteIds) {
		prerequisiteIds.addAll(current.getIds());
		Set<String> parentIds = WorkContinuationImpl.getParentIds(current);
		for (String id : prerequisiteIds) {
			if (parentIds.contains(id)) {
				return true;
			}
		}
		List<WorkContinuationImpl> parents = current.getParents();
		if (parents != null && !parents.isEmpty()) {
			for (WorkContinuationImpl parent : parents) {
				if (containsCycle(parent, prerequisiteIds)) {
					return true;
				}
			}
		}
		prerequisiteIds.removeAll(current.getIds());
		return false;
	}

	public WorkContinuationImpl(WorkManagerImpl workManagerImpl,
			List<? extends WorkRequest> work) {
		this(workManagerImpl, null, ExistingWorkPolicy.KEEP,
				work, null);
	}

	public WorkContinuationImpl(WorkManagerImpl workManagerImpl, String name,
			ExistingWorkPolicy policy, List<? extends WorkRequest> work,
			List<WorkContinuationImpl> parents) {
		this.workManagerImpl = workManagerImpl;
		this.name = name;
		this.policy = policy;
		this.work = work;
		this.parents = parents;
		// ids keeps this step's ids in work order; allIds puts every parent's allIds first, so
		// ancestors reached through two parents appear twice.
		this.ids = new ArrayList<String>(this.work.size());
		this.allIds = new ArrayList<String>();
		if (parents != null) {
			for (WorkContinuationImpl parent : parents) {
				this.allIds.addAll(parent.allIds);
			}
		}
		for (int i = 0; i < this.work.size(); ++i) {
			String id = this.work.get(i).getStringId();
			this.ids.add(id);
			this.allIds.add(id);
		}
	}

	@Override
	public Operation enqueue() {
		// enqueued changes only through markEnqueued; once it is set, later calls log a warning
		// and return the stored operation.
		if (!enqueued) {
			EnqueueRunnable runnable = new EnqueueRunnable(this);
			workManagerImpl.getWorkTaskExecutor().executeOnBackgroundThread(runnable);
			this.operation = runnable.getOperation();
		} else {
			Logger
					.get()
					.warning(TAG,
							String.format("Already enqueued work ids (%s)",
									TextUtils.join(", ", this.ids)));
		}
		return this.operation;
	}

	public ExistingWorkPolicy getPolicy() {
		return policy;
	}

	public List<String> getIds() {
		return ids;
	}

	public String getName() {
		return name;
	}

	public List<WorkContinuationImpl> getParents() {
		return parents;
	}

	public List<? extends WorkRequest> getWork() {
		return work;
	}

	public WorkManagerImpl getWorkManagerImpl() {
		return workManagerImpl;
	}

	/**
	 * Starts with an empty path set; true means some request is, through the parents, a
	 * prerequisite of itself.
	 */
	public boolean hasCycle() {
		return WorkContinuationImpl.containsCycle(this, new HashSet());
	}

	public boolean isEnqueued() {
		return enqueued;
	}

	public void markEnqueued() {
		enqueued = true;
	}

	/**
	 * Only direct parents' ids are collected, not further ancestors; a step without parents gives
	 * an empty set.
	 */
	public static Set<String> getParentIds(WorkContinuationImpl continuation) {
		HashSet<String> ids = new HashSet<String>();
		List<WorkContinuationImpl> parents = continuation.getParents();
		if (parents != null && !parents.isEmpty()) {
			for (WorkContinuationImpl parent : parents) {
				ids.addAll(parent.getIds());
			}
		}
		return ids;
	}
}
