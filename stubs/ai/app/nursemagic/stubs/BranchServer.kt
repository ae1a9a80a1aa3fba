// Stand-in for Branch's server, which can't be had here: the real Branch SDK runs and the host hands
// it this in-process answer with Branch.getInstance().setBranchRemoteInterface(..). v1/install and
// v1/open get a new session, with the data of a link that the host registered when the request
// carries it; v2/event/* are recorded.
package ai.app.nursemagic.stubs

import io.branch.referral.network.BranchRemoteInterface
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class BranchServer : BranchRemoteInterface() {
    private val links = ConcurrentHashMap<String, JSONObject>()
    val requests = CopyOnWriteArrayList<String>()
    val events = CopyOnWriteArrayList<JSONObject>()

    fun registerLink(link: String, data: JSONObject) {
        links[link] = data
    }

    override fun doRestfulGet(url: String) = BranchResponse("{}", 404)

    override fun doRestfulPost(url: String, payload: JSONObject): BranchResponse {
        val path = url.substringAfter("://").substringAfter("/")
        requests.add(path)
        return when {
            path == "v1/install" || path == "v1/open" -> BranchResponse(session(payload).toString(), 200)
            path.startsWith("v2/event/") -> {
                events.add(JSONObject().put("name", payload.optString("name")).put("custom_data", payload.optJSONObject("custom_data")))
                BranchResponse("{}", 200)
            }
            else -> BranchResponse("{}", 404)
        }
    }

    private fun session(payload: JSONObject): JSONObject {
        val carried = payload.keys().asSequence().map { payload.opt(it) }.firstNotNullOfOrNull { links[it.toString()] }
        val data = JSONObject(carried?.toString() ?: "{}").put("+clicked_branch_link", carried != null)
        return JSONObject()
            .put("session_id", UUID.randomUUID().toString())
            .put("randomized_bundle_token", UUID.randomUUID().toString())
            .put("randomized_device_token", UUID.randomUUID().toString())
            .put("link", "https://nursemagic.app.link/" + UUID.randomUUID())
            .put("data", data.toString())
    }
}
