/*
 * Holds a project's publishing settings, each given a default in the constructor from the build
 * directory or Gradle properties. The defaults are conventions, so values set in a build script
 * replace them.
 */
package io.dorvizo.build.core.publish

import org.gradle.api.Project
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property

const val VALIDATED = "VALIDATED"
const val PUBLISHED = "PUBLISHED"

abstract class PublishingCentralExtension {
    private val project: Project

    constructor(project: Project) {
        this.project = project
        aggregateSubProjects.convention(false)
        stagingDir.convention(project.layout.buildDirectory.dir("staging"))
        deploymentDir.convention(project.layout.buildDirectory.dir("deployment"))
        // Reads the Gradle property bundle; if it is not set, this property has no value.
        deploymentName.convention(project.providers.gradleProperty("bundle"))
        waitFor.convention(VALIDATED)
        waitMax.convention(300000)
    }

    abstract val aggregateSubProjects: Property<Boolean>

    abstract val stagingDir: DirectoryProperty

    abstract val deploymentDir: DirectoryProperty

    abstract val deploymentName: Property<String>

    abstract val waitFor: Property<String>
    abstract val waitMax: Property<Int>
}
