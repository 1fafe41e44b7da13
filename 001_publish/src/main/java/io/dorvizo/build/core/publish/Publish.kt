package io.dorvizo.build.core.publish

import kotlinx.serialization.json.Json

private const val TASK_GROUP = "publishing central"

// Decodes the portal's answers, which hold more fields than are modelled.
internal val json = Json { ignoreUnknownKeys = true }
