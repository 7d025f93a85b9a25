/*
 * Runs a state store. Intents and bootstrap actions go to the executor, which reports results and
 * labels back through callbacks. Each result is reduced together with the current state into the
 * next state, which is then published. The states stream replays the latest value to new
 * subscribers, while labels reach only those already subscribed.
 */
package app.store

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import store.Bootstrapper
import store.Reducer
import store.Store
import store.StoreExecutor

class StoreImpl<Intent : Any, Action : Any, State : Any, Result : Any, Label : Any>(
    initialState: State,
    private val bootstrapper: Bootstrapper<Action>?,
    private val executor: StoreExecutor<Intent, Action, State, Result, Label>?,
    private val reducer: Reducer<State, Result>
) : Store<Intent, State, Label> {

    private val stateSubject = BehaviorSubject.createDefault(initialState)
    private val labelSubject = PublishSubject.create<Label>()
    private var initialized = false

    override val state: State
        get() = stateSubject.value!!

    override val states: Observable<State> = stateSubject

    override val labels: Observable<Label> = labelSubject

    /**
     * init must come before accept, since intents are dropped until then. The executor gets its
     * callbacks before the bootstrapper starts, so its first actions can already report results.
     */
    override fun init() {
        initialized = true
        executor?.init(object : StoreExecutor.Callbacks<State, Result, Label> {
            override val state: State
                get() = this@StoreImpl.state

            override fun onResult(result: Result) = stateSubject.onNext(reducer.reduce(state, result))

            override fun onLabel(label: Label) = labelSubject.onNext(label)
        })
        bootstrapper?.start { executor?.executeAction(it) }
    }

    // Intents accepted before init() are dropped.
    override fun accept(intent: Intent) {
        if (initialized) executor?.executeIntent(intent)
    }

    override fun dispose() {
        bootstrapper?.dispose()
        executor?.dispose()
        stateSubject.onComplete()
        labelSubject.onComplete()
    }
}
