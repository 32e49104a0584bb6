package stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import graphql.ExecutionInput
import graphql.GraphQL
import graphql.schema.DataFetchingEnvironment
import graphql.schema.idl.RuntimeWiring
import graphql.schema.idl.SchemaGenerator
import graphql.schema.idl.SchemaParser
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.util.UUID

/**
 * Stand-in for the app's backend, a Parse server that also answers GraphQL, which can't be had here.
 * Tests start it on this machine at the address the app's setting names. It keeps its data in memory,
 * loaded from data.json beside this file, and computes every answer from the request: Parse REST
 * login and class queries, and GraphQL executed by graphql-java on the app's own schema file. The
 * GraphQL caller is the UserInfo named by the X-Parse-User-Info-Id header; block lists are per caller.
 */
object Backend {
    private lateinit var data: JSONObject
    private val blocks = HashMap<String, MutableSet<String>>()
    private var server: HttpServer? = null

    /** The headers of the last request, as the app sent them. */
    @Volatile
    var lastHeaders: Headers? = null

    /** Starts the server once at serverUrl and loads its data anew. */
    @Synchronized
    fun start(serverUrl: String) {
        data = JSONObject(File("stubs/server/data.json").readText())
        blocks.clear()
        if (server == null) {
            val uri = URI(serverUrl)
            server = HttpServer.create(InetSocketAddress(uri.host, uri.port), 0).apply {
                createContext(uri.path) { handle(it, it.requestURI.path.removePrefix(uri.path)) }
                start()
            }
        }
    }

    private fun handle(exchange: HttpExchange, route: String) {
        // The application id and session token are never checked here, unlike Parse Server, which
        // rejects a request whose application id does not match.
        lastHeaders = exchange.requestHeaders
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isEmpty()) JSONObject() else JSONObject(text)
        val (status, answer) = try {
            synchronized(this) { answer(route, body, exchange.requestHeaders) }
        } catch (e: Exception) {
            400 to JSONObject().put("code", 141).put("error", e.toString())
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(route: String, body: JSONObject, headers: Headers): Pair<Int, JSONObject> {
        return when {
            route == "login" -> {
                val user = rows("_User").firstOrNull {
                    it.getString("username") == body.optString("username") && it.getString("password") == body.optString("password")
                } ?: return 404 to JSONObject().put("code", 101).put("error", "Invalid username/password.")
                200 to JSONObject(user.toString()).put("password", null).put("sessionToken", "r:" + UUID.randomUUID())
            }
            route.startsWith("classes/") -> {
                // Only plain equality is matched, unlike Parse Server, which also takes query
                // operators such as $in or $gt.
                val where = JSONObject(body.optString("where", "{}"))
                val results = rows(route.removePrefix("classes/")).filter { matches(it, where) }
                        .take(body.optString("limit", "100").toInt())
                200 to JSONObject().put("results", JSONArray(results))
            }
            route == "graphql" -> {
                val variables = body.optJSONObject("variables") ?: JSONObject()
                val input = ExecutionInput.newExecutionInput(body.getString("query"))
                        .variables(variables.keys().asSequence().associateWith { variables.get(it) })
                        .localContext(headers.getFirst("X-Parse-User-Info-Id"))
                200 to JSONObject(graphql.execute(input).toSpecification())
            }
            else -> 404 to JSONObject().put("code", 119).put("error", "unknown route $route")
        }
    }

    private fun rows(className: String): List<JSONObject> {
        val array = data.optJSONArray(className) ?: JSONArray()
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    /** Equality on every field of where; a pointer matches the objectId kept in the field. */
    private fun matches(row: JSONObject, where: JSONObject): Boolean {
        return where.keys().asSequence().all { key ->
            val wanted = where.get(key)
            row.optString(key) == if (wanted is JSONObject) wanted.optString("objectId") else wanted.toString()
        }
    }

    private fun caller(env: DataFetchingEnvironment): String? = env.getLocalContext()

    private fun target(env: DataFetchingEnvironment): String = env.getArgument("targetUserInfoId")

    private val graphql: GraphQL by lazy {
        val wiring = RuntimeWiring.newRuntimeWiring()
                .type("Query") {
                    it.dataFetcher("isUserBlocked") { env -> blocks[caller(env)]?.contains(target(env)) == true }
                            .dataFetcher("getMyUserInfo") { env ->
                                rows("UserInfo").firstOrNull { row -> row.getString("objectId") == caller(env) }
                                        ?.let { row -> mapOf("objectId" to row.getString("objectId")) }
                            }
                }
                .type("Mutation") {
                    it.dataFetcher("blockUser") { env -> caller(env)?.let { c -> blocks.getOrPut(c) { HashSet() }.add(target(env)); true } ?: false }
                            .dataFetcher("unblockUser") { env -> caller(env)?.let { c -> blocks[c]?.remove(target(env)); true } ?: false }
                }
                .build()
        GraphQL.newGraphQL(SchemaGenerator().makeExecutableSchema(SchemaParser().parse(File("src/main/graphql/api/schema.sdl")), wiring)).build()
    }
}
