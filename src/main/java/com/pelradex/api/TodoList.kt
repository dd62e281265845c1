package com.pelradex.api

import kotlinx.serialization.Serializable

@Serializable
data class TodoList(val todos: List<Todo>)
