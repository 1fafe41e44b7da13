/*
 * Gradle plugin that, when applied, registers a "publishingCentral" extension bound to the project
 * and then sets up publishing tasks through initTasks.
 */
package io.dorvizo.build.plugins

import io.dorvizo.build.core.publish.PublishingCentralExtension
import io.dorvizo.build.core.publish.initTasks
import org.gradle.api.Plugin
import org.gradle.api.Project

@Suppress("unused")
class PublishBasePlugin: Plugin<Project> {

    override fun apply(project: Project) {
        // The extension is registered first, so it already exists when initTasks runs.
        initExtension(project)
        initTasks(project)
    }

    private fun initExtension(project: Project) {
        project.extensions.create("publishingCentral", PublishingCentralExtension::class.java, project)
    }
}
