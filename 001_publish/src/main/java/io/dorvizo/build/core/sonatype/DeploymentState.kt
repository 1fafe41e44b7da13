package io.dorvizo.build.core.sonatype

/**
 * The states of a deployment on the Central Portal.
 */
enum class DeploymentState {
    PENDING, VALIDATING, VALIDATED, PUBLISHING, PUBLISHED, FAILED
}
