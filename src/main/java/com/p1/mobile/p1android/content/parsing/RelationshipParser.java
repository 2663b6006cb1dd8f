/*
 * Builds a new Relationship from a JSON object. It reads the id, four interaction permissions from
 * the nested "allows_interactions" object, and the blocked and following flags. Every key is
 * required, because Gson's get returns null for a missing key and the chained call then throws.
 */
package com.p1.mobile.p1android.content.parsing;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Relationship;

public class RelationshipParser {
	
	public static Relationship parseRelationship(JsonObject jsonObject) {
        Relationship relationship = new Relationship();
        
        relationship.setId(jsonObject.get("id").getAsString());
        
        JsonObject interactions = jsonObject.getAsJsonObject("allows_interactions");
        relationship.setAllowsComments(interactions.get("comments").getAsBoolean());
        relationship.setAllowsFollowing(interactions.get("following").getAsBoolean());
        relationship.setAllowsLikes(interactions.get("likes").getAsBoolean());
        relationship.setAllowsMessages(interactions.get("messages").getAsBoolean());

        relationship.setIsBlocked(jsonObject.get("blocked").getAsBoolean());
        relationship.setIsFollowing(jsonObject.get("following").getAsBoolean());
        
        return relationship;
    }
}
