package com.zalrivia.eac.enroll

import android.net.Uri
import java.util.regex.Pattern

/**
 * Expects user info containing a colon; create ensures this, while null user info would throw in
 * init, and so would user info with no colon (substring end -1).
 */
class ConnectionUrl(uri: Uri, anonPolicy: String) {

    /**
     * Stays empty when the path is empty; otherwise it is the path without its leading slash, so
     * /realm gives realm.
     */
    var realm: String = ""
    var tokenId: String
    var tokenValue: String
    var url: String
    var aid: String
    var ticket: String
    var policy: String

    init {
        tokenId = uri.userInfo.substring(0, uri.userInfo.indexOf(":"))
        tokenValue = uri.userInfo.substring(uri.userInfo.indexOf(":") + 1)
        url = uri.scheme + "://" + uri.host
        if (uri.port > -1) {
            url += ":" + uri.port
        }
        aid = extractParam(uri.query, "aid")
        ticket = extractParam(uri.query, "ticket")
        if (uri.path.isNotEmpty())
            realm = uri.path.substring(1)

        policy = anonPolicy
    }

    companion object {
        // Takes the part after any "link=" wrapper and turns an http-prefixed scheme into tseac
        private fun clean(orgUri: String): String {
            return orgUri.split("link=").last().replaceFirst("http://tseac", "tseac")
        }

        fun create(orgUri: String): ConnectionUrl? {

            val uri = clean(orgUri)
            var anonPolicy = ""
            val protPattern: Pattern = Pattern.compile("tseac://v(.+)")
            if (protPattern.matcher(uri).find()) {
                anonPolicy = extractPolicyName(uri)
            } else {
                return null
            }
            if (anonPolicy.isEmpty())
                return null
            val start = uri.indexOf(anonPolicy) + anonPolicy.length + 1
            val uriToParse = uri.substring(start)

            val parsedUri = Uri.parse(uriToParse)
            if (parsedUri != null) {
                if (parsedUri.userInfo == null)
                    return null

                // With no ':' the token value is empty, so the code is refused below.
                val tokenId = parsedUri.userInfo.substringBefore(":")
                    val tokenValue =
                        parsedUri.userInfo.substringAfter(":", "")
                val aid = extractParam(parsedUri.query, "aid")
                val ticket = extractParam(parsedUri.query, "ticket")
                if (tokenId.isEmpty() || tokenValue.isEmpty() || parsedUri.host
                        .isEmpty() || aid.isEmpty() ||
                    ticket.isEmpty()
                ) {
                    return null
                }
                return ConnectionUrl(parsedUri, anonPolicy)
            }
            return null
        }

        fun validateQrScheme(orgUri: String): Boolean {
            val uri = clean(orgUri)
            var anonPolicy = ""
            val protPattern: Pattern = Pattern.compile("tseac://v(.+)")
            if (protPattern.matcher(uri).find()) {
                anonPolicy = extractPolicyName(uri)
            } else {
                return false
            }
            if (anonPolicy.isEmpty())
                return false
            val start = uri.indexOf(anonPolicy) + anonPolicy.length + 1
            val uriToParse = uri.substring(start)

            val parsedUri = Uri.parse(uriToParse)
            if (parsedUri != null) {
                if (parsedUri.userInfo == null)
                    return false

                val tokenId = parsedUri.userInfo.substringBefore(":")
                val tokenValue = parsedUri.userInfo.substringAfter(":", "")
                val aid = extractParam(parsedUri.query, "aid")
                val ticket = extractParam(parsedUri.query, "ticket")
                // True exactly when create would return an object.
                return !(tokenId.isEmpty() || tokenValue.isEmpty() || parsedUri.host
                    .isEmpty() || aid.isEmpty() ||
                        ticket.isEmpty())
            }
            return false
        }

        // Returns the value following "param=" up to the next '&', or "" when there is no query or
        // it lacks the name
        private fun extractParam(query: String?, param: String): String {
            if (query == null) return ""
            val at = query.indexOf(param)
            if (at < 0) return ""
            // Skips the name and its '='; for query aid=a&ticket=t and param ticket, at is 6,
            // start is 13 and the value is t.
            val start = at + param.length + 1
            var value = query.substring(start)
            val end = value.indexOf("&")
            if (end > -1) {
                value = value.substring(0, end)
            }
            return value
        }

        // The policy name is the third colon-separated segment of the URI
        private fun extractPolicyName(uri: String): String {
            val segments = uri.split(":")
            // More than three segments means text follows the policy: scheme, //v-version, policy,
            // then at least one more piece.
            if (segments.size > 3) {
                return segments[2]
            }
            return ""
        }
    }
}
