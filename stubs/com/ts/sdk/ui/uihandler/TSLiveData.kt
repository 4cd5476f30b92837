// Stand-in for the vendor's UI SDK (not served by any registry): only what this project calls.
package com.ts.sdk.ui.uihandler

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.ts.mobile.sdk.util.ObservableFuture

/** Receives a result, with the client context it came with. */
abstract class TSObserver<R, E> {
    var clientContext: MutableMap<String, Any>? = null

    abstract fun onComplete(r: R)
    abstract fun onReject(e: E)
}

/** A listener that hands each result, with its client context, to observers while their owner lives. */
class TSLiveData<R, E> : ObservableFuture.Listener<R, E> {
    private val observers = mutableListOf<Pair<LifecycleOwner, TSObserver<R, E>>>()
    private var clientContext: MutableMap<String, Any>? = null

    fun observe(owner: LifecycleOwner, observer: TSObserver<R, E>) {
        observers.add(owner to observer)
    }

    /** The client context handed on with the next results. */
    fun withClientContext(clientContext: Map<String, Any>?) = apply { this.clientContext = clientContext as? MutableMap<String, Any> }

    override fun onComplete(result: R) = dispatch { it.onComplete(result) }

    override fun onReject(error: E) = dispatch { it.onReject(error) }

    private fun dispatch(call: (TSObserver<R, E>) -> Unit) {
        observers.removeAll { it.first.lifecycle.currentState == Lifecycle.State.DESTROYED }
        observers.toList().forEach { (_, observer) ->
            observer.clientContext = clientContext
            call(observer)
        }
    }
}
