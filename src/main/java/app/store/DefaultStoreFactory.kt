/*
 * Creates StoreImpl instances, optionally initialising them, and reports the enabled flag given at
 * construction.
 */
package app.store

import store.Bootstrapper
import store.Reducer
import store.Store
import store.StoreExecutor
import store.StoreFactory

class DefaultStoreFactory(
    private val enabled: Boolean = true
) : StoreFactory {
    override fun isEnabled(): Boolean = enabled

    override fun <Intent : Any, Action : Any, Result : Any, State : Any, Label : Any> createStore(
        name: String?,
        init: Boolean,
        initialState: State,
        bootstrapper: Bootstrapper<Action>?,
        executorFactory: () -> StoreExecutor<Intent, Action, State, Result, Label>?,
        reducer: Reducer<State, Result>
    ): Store<Intent, State, Label> {
        // executorFactory is invoked once per created store, and its result may be null.
        val impl = StoreImpl(
            initialState = initialState,
            bootstrapper = bootstrapper,
            executor = executorFactory(),
            reducer = reducer
        )
        // With init false the store is returned uninitialised, which leaves init to the caller.
        if (init) impl.init()
        return impl
    }
}
