package io.dorvizo.build.core.sonatype

import kotlinx.serialization.Serializable

/**
 * The Central Portal's answer to a status query. Fields it has beside these are ignored.
 */
@Serializable
data class Status(
    val deploymentId: String,
    val deploymentState: DeploymentState,
    // Absent unless the deployment failed: each key with its errors.
    val errors: Map<String, List<String>> = emptyMap(),
) {
    val failed get() = deploymentState == DeploymentState.FAILED
    val published get() = deploymentState == DeploymentState.PUBLISHED
    val validated get() = deploymentState == DeploymentState.VALIDATED
}

enum class DeploymentState {
    PENDING, VALIDATING, VALIDATED, PUBLISHING, PUBLISHED, FAILED
}
