// Stand-in: the store library's interfaces, with the members that the app's stores call.
package store

import io.reactivex.Observable

interface StoreFactory {
    fun isEnabled(): Boolean

    fun <Intent : Any, Action : Any, Result : Any, State : Any, Label : Any> createStore(
        name: String?,
        init: Boolean,
        initialState: State,
        bootstrapper: Bootstrapper<Action>?,
        executorFactory: () -> StoreExecutor<Intent, Action, State, Result, Label>?,
        reducer: Reducer<State, Result>
    ): Store<Intent, State, Label>
}

interface Store<Intent : Any, State : Any, Label : Any> {
    val state: State
    val states: Observable<State>
    val labels: Observable<Label>

    fun init()

    fun accept(intent: Intent)

    fun dispose()
}

interface Bootstrapper<Action : Any> {
    fun start(dispatch: (Action) -> Unit)

    fun dispose()
}

interface StoreExecutor<Intent : Any, Action : Any, State : Any, Result : Any, Label : Any> {
    fun init(callbacks: Callbacks<State, Result, Label>)

    fun executeIntent(intent: Intent)

    fun executeAction(action: Action)

    fun dispose()

    interface Callbacks<State, Result, Label> {
        val state: State

        fun onResult(result: Result)

        fun onLabel(label: Label)
    }
}

fun interface Reducer<State, Result> {
    fun reduce(state: State, result: Result): State
}
