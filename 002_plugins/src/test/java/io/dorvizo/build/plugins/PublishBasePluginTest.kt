package io.dorvizo.build.plugins

import io.dorvizo.build.core.publish.PublishingCentralExtension
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class PublishBasePluginTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun appliedByIdGivesExtensionWithConventions() {
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply("io.dorvizo.build.publish-base")
        val extension = project.extensions.getByName("publishingCentral") as PublishingCentralExtension

        assertEquals(false, extension.aggregateSubProjects.get())
        assertEquals(File(dir, "build/staging"), extension.stagingDir.get().asFile)
        assertEquals(File(dir, "build/deployment"), extension.deploymentDir.get().asFile)
        assertEquals("VALIDATED", extension.waitFor.get())
        assertEquals(300000, extension.waitMax.get())
    }
}
