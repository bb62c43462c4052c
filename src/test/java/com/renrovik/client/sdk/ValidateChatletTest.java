/*
 * Checks that ValidateChatlet.verifyChatlet throws ReservedKeywordException for a reply field
 * named "text" and for the alias "Teamchat-Help-Alias". It also checks that a field named "note"
 * passes, as does the lowercase alias when it is paired with "allowReserveAlias".
 */
package com.renrovik.client.sdk;

import static org.junit.Assert.fail;

import com.renrovik.client.exceptions.ReservedKeywordException;
import com.renrovik.client.sdk.chatlets.PrimaryChatlet;
import com.renrovik.client.sdk.impl.FactoryImpl;
import com.renrovik.client.validations.ValidateChatlet;

import org.junit.Test;

public class ValidateChatletTest {

    /**
     * Passes only on ReservedKeywordException; any other exception propagates and fails the test.
     */
    private static void assertRefused(Chatlet c) {
        try {
            ValidateChatlet.verifyChatlet(c);
            fail("accepted " + c.raw());
        } catch (ReservedKeywordException expected) {
        }
    }

    @Test
    public void reservedKeywordsAndTheHelpAliasAreRefused() {
        FactoryImpl f = new FactoryImpl();
        // The input name "text" is the reserved word here; the same form with "note" passes below.
        assertRefused(new PrimaryChatlet().setReplyScreen(f.form().addField(f.input().name("text").label("Text"))));
        assertRefused(new PrimaryChatlet().setQuestion("q").alias("Teamchat-Help-Alias"));

        ValidateChatlet.verifyChatlet(new PrimaryChatlet().setReplyScreen(f.form().addField(f.input().name("note").label("Note"))));
        // The lowercase alias is accepted when "allowReserveAlias" is added as a second alias.
        ValidateChatlet.verifyChatlet(new PrimaryChatlet().alias("teamchat-help-alias").alias("allowReserveAlias"));
    }
}
