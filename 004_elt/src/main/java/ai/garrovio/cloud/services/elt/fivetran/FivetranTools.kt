package ai.garrovio.cloud.services.elt.fivetran

object FivetranTools {

    /**
     * Round trip: "ab-cd" gives "user_ab_cd" and comes back as "ab-cd"; an id already holding "_"
     * comes back with "-".
     */
    fun generateGroupName(userId: String) : String {
        return "user_" + userId.replace("-", "_")
    }

    fun getUserNameFromGroupName(groupName: String) : String? {
        return if (groupName.isNotEmpty() && groupName.startsWith("user")) {
            // Reverse of generateGroupName: drop the "user_" prefix and restore the dashes
            groupName.removePrefix("user_").replace("_", "-")
        } else {
            null
        }
    }

}
