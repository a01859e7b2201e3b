/*
 * Reports an operation's state two ways: as LiveData for observers, and as a future that finishes
 * once a success or failure state arrives.
 */
package androidx.work.impl;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.work.Operation;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

public class OperationImpl implements Operation {

	private final MutableLiveData<State> state = new MutableLiveData<State>();
	private final SettableFuture<State.SUCCESS> future = SettableFuture
			.create();

	public OperationImpl() {
		setState(IN_PROGRESS);
	}

	public void setState(State state) {
		this.state.postValue(state);
		// Other states only update the LiveData; a failure completes the future exceptionally with
		// its throwable.
		if (state instanceof State.SUCCESS) {
			future.set((State.SUCCESS) state);
		} else if (state instanceof State.FAILURE) {
			State.FAILURE failure = (State.FAILURE) state;
			future.setException(failure.getThrowable());
		}
	}

	@Override
	public LiveData<State> getState() {
		return state;
	}

	@Override
	public ListenableFuture<State.SUCCESS> getResult() {
		return future;
	}

}
