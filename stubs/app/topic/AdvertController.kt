// Stand-in: the advert service. It has no adverts to insert, so results pass on as they are.
package app.topic

import io.reactivex.Observable

class AdvertController {
    fun insertAdverts(result: TopicTeasersPresenter.RefreshResult): Observable<TopicTeasersPresenter.RefreshResult> =
        Observable.just(result)

    fun refresh() {
    }

    fun reload() {
    }

    fun destroy() {
    }
}
