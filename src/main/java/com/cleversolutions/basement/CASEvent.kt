package com.cleversolutions.basement

import android.util.Log

/**
 * Linked list of listeners. Callers walk it from [root], reading `next` before each call, so a
 * listener may remove itself while it is called.
 */
class CASEvent<T> {
    class Node<T>(val value: T) {
        var next: Node<T>? = null
    }

    @Volatile
    var root: Node<T>? = null
        private set

    @Synchronized
    fun add(listener: T) {
        val node = Node(listener)
        val last = root ?: run {
            root = node
            return
        }
        var tail: Node<T> = last
        while (true) {
            if (tail.value == listener) return
            tail = tail.next ?: break
        }
        tail.next = node
    }

    @Synchronized
    fun remove(listener: T) {
        var prev: Node<T>? = null
        var node = root
        while (node != null) {
            if (node.value == listener) {
                // The removed node keeps its next, so a walk standing on it goes on.
                if (prev == null) root = node.next else prev.next = node.next
                return
            }
            prev = node
            node = node.next
        }
    }

    @Synchronized
    fun clear() {
        root = null
    }

    fun handlerException(t: Throwable) {
        Log.e("CAS", "Catched event handler", t)
    }
}
