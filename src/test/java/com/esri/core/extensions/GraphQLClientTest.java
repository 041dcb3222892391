/*
 * Sends a GraphQL query with a variable to the stub server's endpoint and reads the returned
 * features as a tree. It also checks that a malformed query raises a GraphQLException carrying the
 * validation error code.
 */
package com.esri.core.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.Collections;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.junit.Test;

import com.esri.core.extensions.GraphQLClient.GraphQLException;
import com.esri.stubs.rest.RestServer;

/** Queries the GraphQL endpoint of the REST replacement server. */
public class GraphQLClientTest {

    @Test
    public void queryWithVariablesAndErrorCodes() throws Exception {
        try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
            GraphQLClient client = new GraphQLClient(server.getUrl() + "/graphql");
            JsonParser parser = client.executeRequest(
                    "query Cities($w: String) { features(service: \"SampleWorld\", layer: 0, where: $w) { NAME } }",
                    Collections.singletonMap("w", "NAME = 'Salem'"), Collections.singletonMap("f", "json"), null);
            // readValueAsTree needs a codec set on the parser, and the client's ObjectMapper
            // supplies it.
            parser.setCodec(client.getObjectMapper());
            JsonNode features = parser.readValueAsTree().get("data").get("features");
            assertEquals(1, features.size());
            assertEquals("Salem", features.get(0).get("NAME").getTextValue());
            try {
                client.executeRequest("{ features(", Collections.emptyMap(), null, null);
                fail("a broken query is an error");
            } catch (GraphQLException e) {
                assertEquals(Collections.singleton("GRAPHQL_VALIDATION_FAILED"), e.getCodes());
            }
        }
    }
}
