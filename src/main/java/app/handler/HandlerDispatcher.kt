package app.handler

import kotlinx.coroutines.CoroutineDispatcher

/** A coroutine dispatcher that runs its blocks on the thread of an Android Handler. */
abstract class HandlerDispatcher : CoroutineDispatcher()
