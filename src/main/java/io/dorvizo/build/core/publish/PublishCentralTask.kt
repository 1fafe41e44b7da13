/*
 * Publishes a bundle archive to the Central portal and waits for it to reach a chosen state.
 * publish first calls uploadBundle, which POSTs the archive as a multipart body and returns the
 * deployment id from the response body. It then calls checkStatus with that id in a loop. Both
 * requests carry the same bearer token built from username and password, and both take their base
 * address from centralUrl. A non-success HTTP status or a failed deployment ends the task with a
 * GradleException.
 */
package io.dorvizo.build.core.publish

import io.dorvizo.build.core.sonatype.Status
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.TaskAction
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.Base64
import java.util.UUID

abstract class PublishCentralTask: DefaultTask() {

    @get:Input
    val username: Property<String> = project.objects.property(String::class.java)

    @get:Input
    val password: Property<String> = project.objects.property(String::class.java)

    @get:InputFile
    val archive: RegularFileProperty = project.objects.fileProperty()

    @get:Input
    val waitFor: Property<PublishingCentralState> = project.objects.property(PublishingCentralState::class.java)

    /**
     * Polling limit in milliseconds, and each loop pass adds 5000. For example, 300000 allows at
     * most 60 status checks, the last one after about five minutes of sleeping.
     */
    @get:Input
    val waitMax: Property<Int> = project.objects.property(Int::class.javaObjectType)

    // CENTRAL_URL, when set, replaces the portal's scheme and host.
    private val centralUrl: String
        get() = System.getenv("CENTRAL_URL") ?: "https://central.sonatype.com"

    @TaskAction
    fun publish() {
        // The deployment id is the raw upload response body, and it is passed unchanged as the id
        // query parameter of every status check.
        val deploymentId = uploadBundle()
        var waitTime = 0

        // poll the deployment status every 5 seconds until waitMax (ms) is reached
        while (waitTime < waitMax.get()) {
            Thread.sleep(5 * 1000)
            waitTime += 5000

            val status = checkStatus(deploymentId)

            // A failed deployment aborts at once, after logging each error group under its key,
            // instead of waiting out waitMax.
            if (status.failed) {
                logger.error("failed to publish bundle: {}", status.deploymentId)
                status.errors.forEach { (key, errors) ->
                    logger.error("$key:")
                    logger.error(errors.toString())
                }
                throw GradleException("failed to publish bundle ${status.deploymentId}")
            }

            // The two states are compared by name because waitFor holds a PublishingCentralState,
            // while deploymentState comes from the decoded Status. Until the names match, polling
            // continues.
            if (waitFor.get().toString() == status.deploymentState.toString()) {
                // Once the awaited state is reached, published is checked before validated, so a
                // bundle that is both reports only publishing.
                if (status.published) {
                    logger.lifecycle("successfully published bundle: {}", status.deploymentId)
                    return
                }

                if (status.validated) {
                    logger.lifecycle("successfully validated bundle: {}", status.deploymentId)
                    logger.lifecycle("you still have to manually publish it!")
                    return
                }

                break
            }
        }

        logger.lifecycle("reached waitMax without expected state, stopping.")
    }

    private fun checkStatus(deploymentId: String): Status {
        val client = HttpClient.newHttpClient()
        val token = createBearerToken()

        val request = HttpRequest.newBuilder()
            .uri(URI.create("$centralUrl/api/v1/publisher/status?id=$deploymentId"))
            .header("Authorization", token)
            .POST(HttpRequest.BodyPublishers.noBody())
            .build()

        val response = client.send(request, HttpResponse.BodyHandlers.ofString(Charsets.UTF_8))
        val status = response.statusCode()
        val body = response.body()

        // Only 200 counts as success, and the body goes into the exception to show the server's
        // reason.
        if (status != 200) {
            throw GradleException("failed to check status: status (%d) / body (%s)".format(status, body))
        }

        val data = json.decodeFromString<Status>(body)
        logger.debug("successfully checked status => {}", data.deploymentState)

        return data
    }

    private fun uploadBundle(): String {
        val client = HttpClient.newHttpClient()
        val token = createBearerToken()
        val bundle = archive.get().asFile.toPath()
        val boundary = createBoundary()
        val publisher = buildMultipartBody(boundary, bundle)
        // Only a PUBLISHED target lets the portal release the bundle automatically. A VALIDATED
        // target uploads as USER_MANAGED, which leaves the release to the user; publish logs that
        // manual step.
        val type = if ( waitFor.get() == PublishingCentralState.PUBLISHED ) "AUTOMATIC" else "USER_MANAGED"

        val request = HttpRequest.newBuilder()
            .uri(URI.create("$centralUrl/api/v1/publisher/upload?publishingType=$type"))
            .header("Authorization", token)
            .header("Content-Type", "multipart/form-data; boundary=$boundary")
            .POST(publisher)
            .build()

        val response = client.send(request, HttpResponse.BodyHandlers.ofString(Charsets.UTF_8))
        val status = response.statusCode()
        val body = response.body()

        // The upload succeeds only with 201, and the body of that response is taken as the
        // deployment id.
        if (status != 201) {
            throw GradleException("failed to upload bundle: status (%d) / body (%s)".format(status, body))
        }

        logger.lifecycle("successfully uploaded bundle file: {}", bundle)
        logger.lifecycle("deployment id: {}", body)

        return body
    }

    private fun createBearerToken(): String {
        // The token is the Base64 of username:password in UTF-8, prefixed with Bearer. For
        // example, user a and password b give Bearer YTpi.
        return Base64.getEncoder()
            .encodeToString("${username.get()}:${password.get()}".toByteArray(StandardCharsets.UTF_8))
            .let { "Bearer $it" }
    }

    private fun createBoundary(): String {
        // Removing the hyphens from a random UUID gives a 32-character hex boundary that differs
        // on every run.
        return UUID.randomUUID().toString().replace("-","")
    }

    // multipart/form-data body with the bundle file as the single "bundle" part
    private fun buildMultipartBody(boundary: String, file: Path): HttpRequest.BodyPublisher {
        val crlf = "\r\n"
        val marker = "--"
        // Only the file's last path component is sent as the filename.
        val fileName = file.fileName.toString()

        // Parts are sent in order: opening delimiter, part headers, blank line, raw file bytes,
        // then the closing delimiter ending in --. The boundary here must match the one in the
        // Content-Type header set by uploadBundle.
        val boundaryStart = "$crlf$marker$boundary$crlf"
        val fileStartCd = "Content-Disposition: form-data; name=\"bundle\"; filename=\"$fileName\"$crlf"
        val fileStartCt = "Content-Type: application/octet-stream$crlf$crlf"
        val boundaryEnd = "$crlf$marker$boundary$marker$crlf"

        return HttpRequest.BodyPublishers.concat(
            HttpRequest.BodyPublishers.ofString(boundaryStart),
            HttpRequest.BodyPublishers.ofString(fileStartCd),
            HttpRequest.BodyPublishers.ofString(fileStartCt),
            HttpRequest.BodyPublishers.ofFile(file),
            HttpRequest.BodyPublishers.ofString(boundaryEnd)
        )
    }
}
