package com.renrovik.examples;

import com.renrovik.client.sdk.TeamchatAPI;
import com.renrovik.client.sdk.chatlets.TextChatlet;
import com.renrovik.client.utils.WebAppTeamChatAPI;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Posts the request's "text" to the room named by its "room", through the bot the web app runs. */
public class PostServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        TeamchatAPI api = WebAppTeamChatAPI.getTeamchatAPIInstance(getServletConfig());
        if (api == null) {
            resp.sendError(503, "bot not running");
            return;
        }
        api.perform(api.context().byId(req.getParameter("room")).post(new TextChatlet(req.getParameter("text"))));
        resp.getWriter().println("posted");
    }
}
