package io.dorvizo.build.core.publish

private const val TASK_GROUP = "publishing central"
