package io.dorvizo.build.example

import io.dorvizo.build.core.publish.PublishingCentralExtension
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import kotlin.system.exitProcess

/**
 * Does Gradle's part: a project in <folder> publishes the folder's files with the plugin.
 * Arguments: <folder> [VALIDATED|PUBLISHED]
 */
fun main(args: Array<String>) {
    val dir = File(args[0]).absoluteFile
    val project = ProjectBuilder.builder().withName(dir.name).withProjectDir(dir).build()
    project.pluginManager.apply("maven-publish")
    project.pluginManager.apply("io.dorvizo.build.publish-base")
    args.getOrNull(1)?.let { project.extensions.getByType(PublishingCentralExtension::class.java).waitFor.set(it) }
    publish(project, dir.listFiles()!!.filter { it.isFile })
    val failed = runCatching { execute(project.tasks.getByName("publishCentral")) }.onFailure { println(it.message) }.isFailure
    // ProjectBuilder leaves a thread that keeps the JVM alive.
    exitProcess(if (failed) 1 else 0)
}

// One publication of the files, as a build script adds it; "x-sources.jar" gets classifier sources.
fun publish(project: Project, files: List<File>) {
    project.group = "io.dorvizo.example"
    project.version = "1.0.0"
    project.extensions.getByType(PublishingExtension::class.java).publications.create("maven", MavenPublication::class.java) { publication ->
        files.forEach { file -> publication.artifact(file) { it.classifier = file.nameWithoutExtension.substringAfter('-', "").ifEmpty { null } } }
    }
}

// Runs a task as Gradle does: its dependencies once each, then its output folders and actions.
fun execute(task: Task, done: MutableSet<Task> = mutableSetOf()) {
    if (!done.add(task)) return
    task.taskDependencies.getDependencies(task).forEach { execute(it, done) }
    task.outputs.files.forEach { it.parentFile.mkdirs() }
    task.actions.forEach { it.execute(task) }
}
