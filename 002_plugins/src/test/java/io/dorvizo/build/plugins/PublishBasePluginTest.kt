package io.dorvizo.build.plugins

import io.dorvizo.build.core.publish.PublishCentralTask
import io.dorvizo.build.core.publish.PublishingCentralExtension
import io.dorvizo.build.core.publish.PublishingCentralState
import io.dorvizo.build.example.execute
import io.dorvizo.build.example.publish
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.zip.ZipFile

class PublishBasePluginTest {
    @TempDir
    lateinit var dir: File

    private fun Project.central() = extensions.getByName("publishingCentral") as PublishingCentralExtension

    private fun files(vararg names: String) = names.map { File(dir, it).apply { writeText(it) } }

    private fun entries(zip: File) = ZipFile(zip).use { file -> file.entries().toList().map { it.name } }

    @Test
    fun appliedByIdGivesExtensionWithConventions() {
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply("io.dorvizo.build.publish-base")
        val extension = project.central()

        assertEquals(false, extension.aggregateSubProjects.get())
        assertEquals(File(dir, "build/staging"), extension.stagingDir.get().asFile)
        assertEquals(File(dir, "build/deployment"), extension.deploymentDir.get().asFile)
        assertEquals("VALIDATED", extension.waitFor.get())
        assertEquals(300000, extension.waitMax.get())
    }

    @Test
    fun bundlesStagedPublicationAndConfiguresPublishCentral() {
        val project = ProjectBuilder.builder().withName("lib").withProjectDir(dir).build()
        project.pluginManager.apply("maven-publish")
        project.pluginManager.apply("io.dorvizo.build.publish-base")
        project.central().deploymentName.set("bundle")
        project.central().waitFor.set("PUBLISHED")
        project.central().waitMax.set(0)
        publish(project, files("lib.jar", "lib-sources.jar"))

        execute(project.tasks.getByName("bundleCentral"))

        val zip = File(dir, "build/deployment/bundle.zip")
        val path = "io/dorvizo/example/lib/1.0.0/lib-1.0.0"
        val entries = entries(zip)
        for (name in listOf("$path.pom", "$path.jar", "$path-sources.jar")) {
            assertTrue(entries.containsAll(listOf(name, "$name.md5", "$name.sha1")), "$name in $entries")
        }
        val task = project.tasks.getByName("publishCentral") as PublishCentralTask
        assertEquals(zip, task.archive.get().asFile)
        assertEquals(PublishingCentralState.PUBLISHED, task.waitFor.get())
        assertEquals(0, task.waitMax.get())
    }

    @Test
    fun aggregatesSubProjectsIntoRootBundle() {
        val root = ProjectBuilder.builder().withName("root").withProjectDir(dir).build()
        val child = ProjectBuilder.builder().withName("lib").withParent(root).build()
        root.pluginManager.apply("io.dorvizo.build.publish-base")
        root.central().aggregateSubProjects.set(true)
        child.pluginManager.apply("maven-publish")
        publish(child, files("lib.jar"))

        execute(root.tasks.getByName("bundleCentral"))

        assertTrue(File(dir, "build/staging/io/dorvizo/example/lib/1.0.0/lib-1.0.0.jar").isFile)
        assertTrue(entries(File(dir, "build/deployment/root.zip")).contains("io/dorvizo/example/lib/1.0.0/lib-1.0.0.pom"))
    }
}
