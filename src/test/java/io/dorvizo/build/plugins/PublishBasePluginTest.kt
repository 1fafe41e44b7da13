/*
 * Tests the publish-base plugin against a local HTTP server started once per class from
 * stubs/CentralPortal.java, on the port at the end of CENTRAL_URL and with
 * CENTRAL_USERNAME:CENTRAL_PASSWORD as its credentials. One test builds a root and child project
 * in process and runs their tasks through the example's execute helper. The other tests run the
 * example's main in a separate JVM on lib/ and check its printed output and exit code.
 */
package io.dorvizo.build.plugins

import io.dorvizo.build.core.publish.*
import io.dorvizo.build.example.execute
import io.dorvizo.build.example.publish
import org.gradle.api.Project
import org.gradle.api.GradleException
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.zip.ZipFile

// Uploads go to the stand-in in stubs/, at the CENTRAL_URL that the pom sets.
class PublishBasePluginTest {
    companion object {
        /**
         * Path of the java launcher running these tests, reused to start the server and the
         * example JVMs.
         */
        private val java = ProcessHandle.current().info().command().get()
        private lateinit var portal: Process

        @JvmStatic @BeforeAll
        fun startPortal() {
            val env = System.getenv()
            val port = env["CENTRAL_URL"]!!.substringAfterLast(':')
            portal = ProcessBuilder(java, "stubs/CentralPortal.java", port, env["CENTRAL_USERNAME"] + ":" + env["CENTRAL_PASSWORD"]).start()
            // Blocks until the server prints its listening line, so no test connects before the
            // port is bound.
            portal.inputReader().readLine()
        }

        @JvmStatic @AfterAll
        fun stopPortal() = portal.destroy()
    }

    @TempDir
    lateinit var dir: File

    private fun project(name: String, parent: Project? = null) =
        ProjectBuilder.builder().withName(name).withProjectDir(File(dir, name)).withParent(parent).build()

    private fun Project.central() = extensions.getByName("publishingCentral") as PublishingCentralExtension

    /**
     * Writes the file's own name as its contents, so every jar exists and has bytes that differ
     * from the others; folders are created first.
     */
    private fun jar(name: String) = File(dir, name).apply { parentFile.mkdirs(); writeText(name) }

    // Runs the example on lib/ in its own JVM, as the README does; returns its output and exit code.
    private fun example(vararg args: String): String {
        jar("lib/lib.jar")
        // The child JVM gets this JVM's class path, so the example and plugin classes load there
        // too.
        val command = listOf(java, "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
            "io.dorvizo.build.example.ExampleKt", jar("lib/lib-sources.jar").parent, *args)
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        // Reads all output before waitFor, so a full pipe cannot stall the child; the result ends
        // with "exit 0" or "exit 1".
        return process.inputReader().readText() + "exit " + process.waitFor()
    }

    @Test
    fun stagesSubProjectsNeverChecksStatusWithWaitMaxZeroAndStopsAtUploadOnWrongPassword() {
        val root = project("root")
        val child = project("lib", root)
        root.pluginManager.apply("io.dorvizo.build.publish-base")
        val central = root.central()
        // Checks the defaults before they are changed: no aggregation, build/staging and
        // build/deployment under the root, VALIDATED as waitFor, 300000 as waitMax.
        assertEquals(listOf(false, File(dir, "root/build/staging"), File(dir, "root/build/deployment"), "VALIDATED", 300000),
            listOf(central.aggregateSubProjects, central.stagingDir.asFile, central.deploymentDir.asFile, central.waitFor, central.waitMax).map { it.get() })
        central.apply { aggregateSubProjects.set(true); deploymentName.set("bundle"); waitMax.set(0) }
        child.pluginManager.apply("maven-publish")
        publish(child, listOf(jar("lib.jar")))
        val done = mutableSetOf<Task>()
        // The same done set is passed to publishCentral later, so bundling, already done, is
        // skipped there.
        execute(root.tasks.getByName("bundleCentral"), done)
        assertNotNull(ZipFile(File(dir, "root/build/deployment/bundle.zip")).getEntry("io/dorvizo/example/lib/1.0.0/lib-1.0.0.pom"))
        val task = root.tasks.getByName("publishCentral") as PublishCentralTask
        val start = System.currentTimeMillis()
        execute(task, done)
        // The first status check would come 5 s after the upload.
        assertTrue(System.currentTimeMillis() - start < 5000)
        task.password.set("wrong")
        // Dropping only the task from done lets it run again while its dependencies stay skipped.
        done -= task
        // The wrong password changes the Authorization token, which the server's token check
        // rejects with 401.
        assertTrue(assertThrows(GradleException::class.java) { execute(task, done) }.message!!.startsWith("failed to upload bundle: status (401)"))
    }

    @Test
    fun uploadsUserManagedBundleAndReportsValidated() {
        // The stand-in validates only a bundle with a pom and matching .md5 and .sha1 files.
        assertTrue(example().endsWith("you still have to manually publish it!\nexit 0"))
    }

    @Test
    fun uploadsAutomaticAndReportsPublished() {
        // The server answers PUBLISHED only for uploads whose query ends in AUTOMATIC, so this
        // passes only if waitFor PUBLISHED leads to an automatic upload.
        assertTrue(example("PUBLISHED").contains("successfully published bundle"))
    }

    @Test
    fun failedDeploymentLogsErrorsAndEndsBuild() {
        // The .md5 holds its own path instead of the digest and there is no extra.txt.sha1, so
        // once staged files are bundled, both errors appear under the extra.txt key.
        jar("lib/build/staging/extra.txt.md5")
        jar("lib/build/staging/extra.txt")
        val output = example()
        assertTrue(listOf("extra.txt:", "wrong or missing extra.txt.md5", "failed to publish bundle", "exit 1").all { it in output }, output)
    }
}
