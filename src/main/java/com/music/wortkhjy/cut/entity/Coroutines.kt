/*
 * Gives every CoroutineScope a shortcut that launches a suspend block on Dispatchers.IO and
 * returns its Job.
 */
package com.music.wortkhjy.cut.entity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.launchIO(block : suspend () -> Unit): Job = launch(Dispatchers.IO) {block()}
