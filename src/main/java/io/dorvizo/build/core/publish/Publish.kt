/*
 * Builds the publish flow: Maven publications go to a local staging repository, which
 * bundleCentral zips and publishCentral uploads. The root project, and other projects only when
 * aggregateSubProjects is true, get a "staging" repository at stagingDir once they apply
 * maven-publish, and bundleCentral depends on their publish-to-staging tasks. Credentials come
 * from environment variables.
 */
package io.dorvizo.build.core.publish

import kotlinx.serialization.json.Json
import org.gradle.api.Project
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.tasks.bundling.Zip

private const val TASK_GROUP = "publishing central"

// Decodes the portal's answers, which hold more fields than are modelled.
internal val json = Json { ignoreUnknownKeys = true }

/**
 * Registers the staging repository, bundleCentral and publishCentral; all read the extension lazily.
 */
fun initTasks(project: Project) {
    val extension = project.extensions.getByType(PublishingCentralExtension::class.java)

    val bundle = project.tasks.register("bundleCentral", Zip::class.java) { task ->
        task.group = TASK_GROUP
        task.from(extension.stagingDir)
        task.destinationDirectory.set(extension.deploymentDir)
        // The archive is "<deploymentName>.zip", falling back to the project name, e.g.
        // "demo.zip".
        task.archiveFileName.set(extension.deploymentName.orElse(project.name).map { "$it.zip" })
    }

    project.allprojects { target ->
        target.plugins.withId("maven-publish") {
            // aggregateSubProjects is read when maven-publish is applied, not when a task runs.
            if (target == project || extension.aggregateSubProjects.get()) {
                target.extensions.getByType(PublishingExtension::class.java).repositories.maven { repo ->
                    repo.name = "staging"
                    repo.setUrl(extension.stagingDir)
                }
                bundle.configure { it.dependsOn(target.tasks.named("publishAllPublicationsToStagingRepository")) }
            }
        }
    }

    project.tasks.register("publishCentral", PublishCentralTask::class.java) { task ->
        task.group = TASK_GROUP
        // flatMap on the task's output also makes publishCentral depend on bundleCentral.
        task.archive.set(bundle.flatMap { it.archiveFile })
        // valueOf throws for any waitFor string that is not a PublishingCentralState constant
        // name.
        task.waitFor.set(extension.waitFor.map { PublishingCentralState.valueOf(it) })
        task.waitMax.set(extension.waitMax)
        task.username.set(project.providers.environmentVariable("CENTRAL_USERNAME"))
        task.password.set(project.providers.environmentVariable("CENTRAL_PASSWORD"))
    }
}
