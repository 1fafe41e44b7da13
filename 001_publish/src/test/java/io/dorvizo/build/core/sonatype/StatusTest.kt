package io.dorvizo.build.core.sonatype

import io.dorvizo.build.core.publish.json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StatusTest {
    @Test
    fun decodesAnswersWithUnmodelledFieldsAndErrors() {
        val validated = json.decodeFromString<Status>("""{"deploymentId":"1","deploymentName":"b.zip","deploymentState":"VALIDATED","purls":[]}""")
        assertTrue(validated.validated)
        assertFalse(validated.failed || validated.published)
        assertEquals(emptyMap<String, List<String>>(), validated.errors)

        val failed = json.decodeFromString<Status>("""{"deploymentId":"2","deploymentState":"FAILED","errors":{"a.jar":["bad md5"]}}""")
        assertTrue(failed.failed)
        assertEquals(mapOf("a.jar" to listOf("bad md5")), failed.errors)
    }
}
