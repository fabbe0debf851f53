/*
 * Calls a control-plane HTTP API through a Ktor HttpClient, covering enrollment, key scopes and
 * wraps, devices, security events, blobs, key epochs and snapshots. Each method builds a URL from
 * baseUrl, usually adds a bearer token, and may encode a JSON body with the shared json instance.
 * It then runs the request inside requester.execute under an operation label and decodes the
 * returned text with that same json. The client keeps no state between calls apart from json and
 * requester, so the order of calls, such as reserving, uploading, committing and referencing a
 * blob, is left to callers.
 */
package com.dordatro.desktop.core.network.sync

import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType
import io.ktor.util.cio.readChannel
import io.ktor.utils.io.ByteReadChannel
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Every path is appended to baseUrl with a leading slash, so a baseUrl ending in a slash would
 * give a double slash in each request URL.
 */
class KtorControlPlaneClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    logger: Logger,
) {
    /**
     * Built once per client and used both to encode request bodies and to decode responses, so
     * both directions share whatever settings configureJson applies.
     */
    private val json = Json {
        configureJson(jsonBuilder = this)
    }
    /**
     * The logger is a plain constructor parameter, not a property, so this class only hands it to
     * the requester and never logs by itself.
     */
    private val requester = SyncHttpRequester(json = json, logger = logger)

    /**
     * Takes only the token, because the request body is fixed inside the method.
     */
    suspend fun beginAccountEnrollment(accessToken: String): AccountEnrollmentResponseDto {
        val body = requester.execute(operation = "enrollment_account_begin") {
            httpClient.post("$baseUrl/v1/personal/enrollment/account-begin") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
                contentType(ContentType.Application.Json)
                // The body is always protocol version 1 with recovery acknowledged, so callers
                // cannot send any other value.
                setBody(
                    json.encodeToString(
                        serializer = AccountSyncEnableRequestDto.serializer(),
                        value = AccountSyncEnableRequestDto(
                            protocolVersion = 1,
                            recoveryAcknowledged = true,
                        ),
                    ),
                )
            }
        }
        // Decodes with an explicit serializer, which is equivalent to the reified decodeFromString
        // calls used elsewhere in this class.
        return json.decodeFromString(AccountEnrollmentResponseDto.serializer(), body)
    }

    suspend fun readEnrollment(
        enrollmentId: String,
        accessToken: String? = null,
    ): EnrollmentStateDto {
        // Reads enrollment state with a GET and no request body.
        val body = requester.execute(operation = "enrollment_read") {
            httpClient.get("$baseUrl/v1/personal/enrollment/$enrollmentId") {
                // With a null accessToken, no Authorization header is sent at all, rather than an
                // empty bearer value.
                accessToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            }
        }
        return json.decodeFromString(EnrollmentStateDto.serializer(), body)
    }

    suspend fun verifyEnrollment(enrollmentId: String): EnrollmentStateDto {
        // Sends neither a token nor a body; only the enrollment id in the path identifies the
        // target.
        val responseBody = requester.execute(operation = "enrollment_verify") {
            httpClient.post(
                "$baseUrl/v1/personal/enrollment/$enrollmentId/verify",
            )
        }
        // The type argument is inferred from the declared return type EnrollmentStateDto through
        // the reified kotlinx.serialization extension.
        return json.decodeFromString(responseBody)
    }

    suspend fun approveEnrollment(
        enrollmentId: String,
        signature: String,
        accessToken: String,
    ): EnrollmentStateDto {
        val responseBody = requester.execute(operation = "enrollment_approve") {
            httpClient.post(
                "$baseUrl/v1/personal/enrollment/$enrollmentId/approve",
            ) {
                // The literal "Authorization" is the same header name as
                // HttpHeaders.Authorization, which other methods use.
                header("Authorization", "Bearer $accessToken")
                contentType(ContentType.Application.Json)
                // The signature is wrapped in ApproveEnrollmentRequestDto, and its serializer is
                // resolved from the reified type of that value.
                setBody(
                    json.encodeToString(
                        ApproveEnrollmentRequestDto(signature),
                    ),
                )
            }
        }
        return json.decodeFromString(responseBody)
    }

    suspend fun rejectEnrollment(
        enrollmentId: String,
        accessToken: String,
    ): EnrollmentStateDto {
        val body = requester.execute("enrollment_reject") {
            // Reject is a POST with no body and no content type; the token and path are all it
            // sends.
            httpClient.post("$baseUrl/v1/personal/enrollment/$enrollmentId/reject") {
                header("Authorization", "Bearer $accessToken")
            }
        }
        return json.decodeFromString(EnrollmentStateDto.serializer(), body)
    }

    suspend fun listKeyScopes(accessToken: String): KeyScopesResponseDto {
        val body = requester.execute("key_scopes") {
            httpClient.get("$baseUrl/v1/key-scopes") {
                header("Authorization", "Bearer $accessToken")
            }
        }
        return json.decodeFromString(KeyScopesResponseDto.serializer(), body)
    }

    /**
     * The wraps list is sent wrapped in a single KeyWrapBatchRequestDto, so an empty list still
     * produces one request with an empty batch.
     */
    suspend fun uploadKeyWraps(
        accessToken: String,
        wraps: List<KeyWrapUploadDto>
    ): KeyWrapBatchResponseDto = json.decodeFromString(
        KeyWrapBatchResponseDto.serializer(),
        requester.execute("key_wraps_upload") {
            httpClient.post("$baseUrl/v1/key-wraps/batch") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
                contentType(ContentType.Application.Json)
                setBody(
                    json.encodeToString(
                        KeyWrapBatchRequestDto.serializer(),
                        KeyWrapBatchRequestDto(wraps)
                    )
                )
            }
        }
    )

    /**
     * Expression body: the GET runs inside requester.execute, and the resulting text is then
     * decoded as KeyWrapsResponseDto.
     */
    suspend fun listKeyWraps(accessToken: String): KeyWrapsResponseDto = json.decodeFromString(
        KeyWrapsResponseDto.serializer(),
        requester.execute("key_wraps_list") {
            httpClient.get("$baseUrl/v1/key-wraps") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        }
    )

    suspend fun listDevices(
        accessToken: String
    ): DeviceListResponseDto {
        val responseText = requester.execute("device_list") {
            httpClient.get("$baseUrl/v1/devices") {
                header("Authorization", "Bearer $accessToken")
            }
        }
        // Relies on the reified decodeFromString, so the target type is given explicitly as
        // DeviceListResponseDto.
        return json.decodeFromString<DeviceListResponseDto>(responseText)
    }

    suspend fun listSecurityEvents(
        accessToken: String,
        afterSeq: Long
    ): SecurityEventsResponseDto {
        val responseText = requester.execute("security_events") {
            // afterSeq goes into the query string in decimal form; for example, afterSeq = 42
            // yields the path /v1/devices/security-events?after=42.
            httpClient.get("$baseUrl/v1/devices/security-events?after=$afterSeq") {
                header("Authorization", "Bearer $accessToken")
            }
        }
        return json.decodeFromString<SecurityEventsResponseDto>(responseText)
    }

    /**
     * Internal, so only code in the same module can reserve a blob; the caller builds the whole
     * request DTO.
     */
    internal suspend fun reserveBlob(
        accessToken: String,
        request: BlobReserveRequestDto,
    ): BlobStateResponseDto {
        val body = requester.execute("blob_reserve") {
            httpClient.post("$baseUrl/v1/blobs/reserve") {
                header("Authorization", "Bearer $accessToken")
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(BlobReserveRequestDto.serializer(), request))
            }
        }
        return json.decodeFromString(BlobStateResponseDto.serializer(), body)
    }

    suspend fun blobUploadUrl(
        accessToken: String,
        blobId: String,
    ): BlobUrlResponseDto {
        val body = requester.execute("blob_upload_url") {
            // A POST with no body; only the blobId in the path and the token say which blob the
            // URL is for.
            httpClient.post("$baseUrl/v1/blobs/$blobId/upload-url") {
                header("Authorization", "Bearer $accessToken")
            }
        }
        return json.decodeFromString(BlobUrlResponseDto.serializer(), body)
    }

    suspend fun blobDownloadUrl(
        accessToken: String,
        blobId: String,
    ): BlobUrlResponseDto {
        val body = requester.execute("blob_download_url") {
            httpClient.post("$baseUrl/v1/blobs/$blobId/download-url") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        }
        return json.decodeFromString(BlobUrlResponseDto.serializer(), body)
    }

    internal suspend fun commitBlob(
        accessToken: String,
        blobId: String,
        request: BlobCommitRequestDto,
    ): BlobStateResponseDto {
        val body = requester.execute("blob_commit") {
            httpClient.post("$baseUrl/v1/blobs/$blobId/commit") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(BlobCommitRequestDto.serializer(), request))
            }
        }
        return json.decodeFromString(BlobStateResponseDto.serializer(), body)
    }

    /** Marks the blob [blobId] as referenced and returns the blob state reported by the server. */
    suspend fun referenceBlob(accessToken: String, blobId: String): BlobStateResponseDto {
        val body = requester.execute("blob_reference") {
            httpClient.post("$baseUrl/v1/blobs/$blobId/reference") {
                header("Authorization", "Bearer $accessToken")
            }
        }
        return json.decodeFromString(BlobStateResponseDto.serializer(), body)
    }

    /**
     * Uploads an already-encrypted blob object from [file] to [url] (relative to the base URL)
     * as a streaming body. [ciphertextSha256] is sent for the server-side integrity check.
     */
    suspend fun putObjectFile(accessToken: String, url: String, file: Path, ciphertextSha256: String) {
        // The size is read before the request is built, and Files.size throws if the file cannot
        // be read, so no request is sent in that case.
        val length = Files.size(file)
        requester.execute("blob_put_object") {
            httpClient.put("$baseUrl$url") {
                header("Authorization", "Bearer $accessToken")
                header("x-dordatro-sha256", ciphertextSha256)
                // Declaring contentLength lets the body be streamed from the file with a known
                // length instead of being loaded into memory first.
                setBody(object : OutgoingContent.ReadChannelContent() {
                    override val contentLength: Long = length

                    // Each call to readFrom opens a new channel at the start of the file, so
                    // reading the content a second time starts again from byte zero.
                    override fun readFrom(): ByteReadChannel = file.toFile().readChannel()
                })
            }
        }
    }

    suspend fun putObject(
        accessToken: String,
        url: String,
        bytes: ByteArray,
        ciphertextSha256: String,
    ) {
        requester.execute("blob_put_object") {
            // url is concatenated directly after baseUrl with no separator, so it must begin with
            // a slash to form a valid path.
            httpClient.put("$baseUrl$url") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
                header("x-dordatro-sha256", ciphertextSha256)
                // Sends the whole ByteArray held in memory, unlike putObjectFile, which streams
                // from disk; the text returned by execute is ignored.
                setBody(bytes)
            }
        }
    }

    suspend fun getObject(
        accessToken: String,
        url: String,
    ): ByteArray {
        // Uses executeBytes rather than execute, and returns the raw response bytes without any
        // JSON decoding.
        return requester.executeBytes("blob_get_object") {
            httpClient.get("$baseUrl$url") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        }
    }

    /**
     * The device being revoked is taken from targetDeviceId in the path, separately from whatever
     * the request DTO carries.
     */
    suspend fun revokeDevice(accessToken: String, targetDeviceId: String, request: RevokeDeviceRequestDto): RevokeDeviceResponseDto {
        val payload = requester.execute("device_revoke") {
            httpClient.post("$baseUrl/v1/devices/$targetDeviceId/revoke") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
                contentType(ContentType.Application.Json)
                // The request is encoded with its explicit serializer and sent as the JSON body of
                // the revoke POST.
                setBody(json.encodeToString(RevokeDeviceRequestDto.serializer(), request))
            }
        }
        return json.decodeFromString(RevokeDeviceResponseDto.serializer(), payload)
    }

    /**
     * Internal, like reserveBlob and commitBlob; the caller supplies the full
     * AdvanceEpochRequestDto, which is sent unchanged as JSON.
     */
    internal suspend fun advanceKeyEpoch(
        accessToken: String,
        request: AdvanceEpochRequestDto,
    ): AdvanceEpochResponseDto =
        json.decodeFromString(
            AdvanceEpochResponseDto.serializer(),
            requester.execute(
                "key_epoch_advance",
            ) {
                httpClient.post("$baseUrl/v1/key-epochs/advance") {
                    header(HttpHeaders.Authorization, "Bearer $accessToken")
                    contentType(ContentType.Application.Json)
                    setBody(json.encodeToString(AdvanceEpochRequestDto.serializer(), request))
                }
            },
        )

    /**
     * Expression body: encodes the snapshot request, posts it, and decodes the reply in a single
     * nested call.
     */
    suspend fun publishSnapshot(
        accessToken: String,
        request: SnapshotPublishRequestDto,
    ): SnapshotPublishResponseDto =
        json.decodeFromString(
            SnapshotPublishResponseDto.serializer(),
            requester.execute(
                "snapshot_publish",
            ) {
                httpClient.post("$baseUrl/v1/snapshots/publish") {
                    header(HttpHeaders.Authorization, "Bearer $accessToken")
                    contentType(ContentType.Application.Json)
                    setBody(json.encodeToString(SnapshotPublishRequestDto.serializer(), request))
                }
            },
        )

    /**
     * A plain GET with only the bearer header; the response text is decoded as
     * SnapshotListResponseDto.
     */
    suspend fun listSnapshots(accessToken: String): SnapshotListResponseDto {
        val body = requester.execute("snapshot_list") {
            httpClient.get("$baseUrl/v1/snapshots") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        }
        return json.decodeFromString(SnapshotListResponseDto.serializer(), body)
    }

    /**
     * An internal POST with no body; the server can identify the acknowledging client only through
     * the token.
     */
    internal suspend fun ackKeyWraps(accessToken: String): AckWrapsResponseDto {
        val body = requester.execute("key_wraps_ack") {
            httpClient.post("$baseUrl/v1/key-wraps/ack") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        }
        return json.decodeFromString(AckWrapsResponseDto.serializer(), body)
    }

    private companion object {
        @Deprecated("Unused")
        const val UPLOAD_BUFFER_BYTES = 65536
    }
}
