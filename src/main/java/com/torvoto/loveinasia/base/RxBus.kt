/*
 * Posts from any thread go through a serialized PublishSubject, so subscribers get items one at a
 * time, and only those posted after they subscribed.
 */
package com.torvoto.loveinasia.base

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The app's one stream of local events.
 */
class RxBus {
    private val bus = PublishSubject.create<Item>().toSerialized()

    fun getBus(): Observable<Item> = bus

    fun post(item: Item) = bus.onNext(item)

    class Item(val type: String, val data: Any? = null)

    companion object {
        private val instance = RxBus()

        @JvmStatic
        fun getInstance() = instance
    }
}
