/*
 * Sends queued room messages to the server and passes incoming messages and membership events to
 * annotated public methods of a user-supplied workflow object. Outgoing work goes through perform,
 * which finds or creates the room, logs in when no token is stored, uploads rich-media files,
 * sends each message with retries, and saves the returned form ids, aliases and last message id in
 * the persisted user data. Incoming data arrives through onMsg and onEvent, which rescan the
 * workflow by reflection on every call and invoke the matching handlers with an API bound to that
 * message's context. Endpoint, timeout, executor and status callback are captured when
 * startReceivingEvents builds the event stream, so they must be set before it runs. Many send
 * failures are passed to the registered send-error handlers instead of being thrown.
 */
package com.renrovik.client.sdk.impl;

import com.renrovik.client.annotations.OnAlias;
import com.renrovik.client.annotations.OnBotAdded;
import com.renrovik.client.annotations.OnComment;
import com.renrovik.client.annotations.OnEvent;
import com.renrovik.client.annotations.OnFileUpload;
import com.renrovik.client.annotations.OnKeyWordWithParam;
import com.renrovik.client.annotations.OnKeyword;
import com.renrovik.client.annotations.OnMemberAdded;
import com.renrovik.client.annotations.OnMemberLeft;
import com.renrovik.client.annotations.OnMemberRemoved;
import com.renrovik.client.annotations.OnMsg;
import com.renrovik.client.annotations.Param;
import com.renrovik.client.exceptions.InvalidLoggingConfiguartionException;
import com.renrovik.client.logging.TeamChatLogManager;
import com.renrovik.client.logging.TeamChatLoggingOptions;
import com.renrovik.client.sdk.BotData;
import com.renrovik.client.sdk.Chatlet;
import com.renrovik.client.sdk.Context;
import com.renrovik.client.sdk.EventExecutor;
import com.renrovik.client.sdk.Factory;
import com.renrovik.client.sdk.Flowlet;
import com.renrovik.client.sdk.Message;
import com.renrovik.client.sdk.ReceiveMessageErrorHandler;
import com.renrovik.client.sdk.Reply;
import com.renrovik.client.sdk.Room;
import com.renrovik.client.sdk.SendMessageErrorHandler;
import com.renrovik.client.sdk.TeamchatAPI;
import com.renrovik.client.sdk.UserData;
import com.renrovik.client.sdk.chatlets.PrimaryChatlet;
import com.renrovik.client.sdk.chatlets.RichmediaChatlet;
import com.renrovik.client.sdk.events.APIConnector;
import com.renrovik.client.sdk.events.ConnectionStatusCallback;
import com.renrovik.client.sdk.events.DataCallback;
import com.renrovik.client.sdk.events.EventStreamConnector;
import com.renrovik.client.sdk.events.IrrecoverableException;
import com.renrovik.client.sdk.events.RecoverableException;
import com.renrovik.client.sdk.pers.FileLayer;
import com.renrovik.client.sdk.pers.PersistenceLayer;
import com.renrovik.client.sdk.pers.TeamchatRecord;
import com.renrovik.client.utils.AwsFileUploader;
import com.renrovik.client.utils.DependencyResolver;
import com.renrovik.client.utils.ErrorHandlerManager;
import com.renrovik.client.utils.FileUploadDetails;
import com.renrovik.client.utils.RetryMaster;
import com.renrovik.client.utils.UserDetail;
import com.renrovik.client.validations.ValidateChatlet;
import com.renrovik.server.apis.GlobalConstants;
import com.renrovik.server.apis.LoginAPI;
import com.renrovik.server.apis.MessageAPI;
import com.renrovik.server.apis.RoomsAPI;
import com.renrovik.server.apis.ServerAPIFactory;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamchatAPIImpl extends TeamchatAPI implements DataCallback {
    /**
     * Backed by the same TeamchatRecord as udata, so bot data and user data read and write one
     * persistence layer.
     */
    private BotData bdata;
    private UserData udata;
    /**
     * Root context returned by context() and used as the parent of every per-message ContextImpl
     * built in onMsg and onEvent.
     */
    private Context nullcontext;
    private Factory factory;
    /**
     * Object whose public annotated methods act as handlers. startReceivingEvents must set it
     * before any callback arrives, because every scan calls getClass on it.
     */
    private Object workflow;
    private PersistenceLayer data;
    /**
     * Passed to the EventStreamConnector only when it is built, so a later setExecutor does not
     * reach a running stream.
     */
    private EventExecutor ex;
    private EventStreamConnector ev;
    private String endpoint;
    private ConnectionStatusCallback callback;
    /**
     * Handed to the event stream connector and shown in the default callback's stopping log line;
     * the unit is whatever the connector expects.
     */
    private int timeout = 30000;
    /**
     * Supplies the server API factories and the file uploader for the current endpoint in perform
     * and the room operations.
     */
    private DependencyResolver dependencyResolver=new DependencyResolver();
    /**
     * Pairs two keyword-to-method maps: one matched exactly, one whose keys getKeywordMethods or
     * getKeywordWithParamMethods have already lowercased.
     */
    public static class KeywordHandlers{
        private Map<String,Method> caseSensitiveMethods = new HashMap<String,Method>();
        private Map<String,Method> caseInSensitiveMethods = new HashMap<String,Method>();

        public Map<String, Method> getCaseSensitiveMethods() {
            return caseSensitiveMethods;
        }

        public Map<String, Method> getCaseInSensitiveMethods() {
            return caseInSensitiveMethods;
        }
    }

    /**
     * Logs at info level through the shared log manager, as "name - message".
     */
    public static final void log(String name, String s){
        TeamChatLogManager.getLogger().info(name+ " - " + s);
    }

    private static final void log(String s){
        log("API", s);
    }

    /**
     * Uses the given file name as the FileLayer store, then builds the shared record, the root
     * context and the object factory.
     */
    private TeamchatAPIImpl(String filename) {
        this.data = new FileLayer(filename);
        TeamchatRecord record = new TeamchatRecord(this.data);
        bdata = record;
        udata = record;
        // The root context wraps a NoContextImpl bound to this API, together with the user data
        // used for alias lookups.
        nullcontext = new AlisingContext(new NoContextImpl(this), udata);
        factory = new FactoryImpl();
        setStatusCallback(null);    //Calling 'setStatusCallback()' is dangerous as it can be overridden in subclasses
    }

    public String getEndpoint(){
        return endpoint;
    }

    /**
     * Same setup as the file-based constructor, but with a persistence layer supplied by the
     * caller.
     */
    private TeamchatAPIImpl(PersistenceLayer data){
        this.data = data;
        TeamchatRecord record = new TeamchatRecord(this.data);
        bdata = record;
        udata = record;
        nullcontext = new AlisingContext(new NoContextImpl(this), udata);
        factory = new FactoryImpl();
        setStatusCallback(null);    //Calling 'setStatusCallback()' is dangerous as it can be overridden in subclasses
    }

    /**
     * Leaves persistence, user data, root context and factory null; only the default status
     * callback is set.
     */
    protected TeamchatAPIImpl(){
        setStatusCallback(null);    //Calling 'setStatusCallback()' is dangerous as it can be overridden in subclasses
    }

    public static TeamchatAPI fromFile(String f) {
        return new TeamchatAPIImpl(f);
    }

    /**
     * The auth key is also the persistence file name, so each key gets its own store in the
     * working directory, and the key is then saved into that store.
     */
    public static TeamchatAPI fromAuthKey(String k) {
        TeamchatAPIImpl chatapi = new TeamchatAPIImpl(k);
        chatapi.setAuthenticationKey(k);
        return chatapi;
    }

    public static TeamchatAPI fromAuthKey(String k, String directory) {
        // Stores state in a file named after the key inside the given directory.
        TeamchatAPIImpl chatapi = new TeamchatAPIImpl(directory + File.separator + k);
        chatapi.setAuthenticationKey(k);
        return chatapi;
    }

    /**
     * Sets no auth key; the caller must call setAuthenticationKey, or the supplied layer must
     * already hold a key, before perform can log in.
     */
    public static TeamchatAPI withCustomPersistence(PersistenceLayer pl) {
        TeamchatAPIImpl chatapi = new TeamchatAPIImpl(pl);
        return chatapi;
    }


    public TeamchatAPI setExecutor(EventExecutor ex) {
        this.ex = ex;
        return this;
    }

    /**
     * A null argument installs a default callback that only logs each connection stage; any other
     * callback replaces it.
     */
    public TeamchatAPIImpl setStatusCallback(ConnectionStatusCallback callback) {
        if (callback == null) {
            this.callback = new ConnectionStatusCallback() {
                @Override
                public void start() {
                    TeamChatLogManager.getLogger().info("Started connection");
                }

                @Override
                public void notifySuccessfulConnection(APIConnector conn) {
                    TeamChatLogManager.getLogger().info("Connection successful");
                }

                @Override
                public void notifyRecoverableError(APIConnector conn, Exception e) {
                    TeamChatLogManager.getLogger().error("Recoverable error:" + e.getMessage(), e);
                }

                @Override
                public void notifyErrorTerminate(APIConnector conn, Exception e) {
                    TeamChatLogManager.getLogger().error("Terminating due to:" + e.getMessage(), e);
                }

                @Override
                public void notifyCleanShutdown(APIConnector conn) {
                    TeamChatLogManager.getLogger().info("Clean shutdown");
                }

                @Override
                public void notifyBeginStopping(APIConnector conn) {
                    // Reads timeout when the stop begins, so it shows the value in force at that
                    // moment.
                    TeamChatLogManager.getLogger().info("Stopping, timeout:" + TeamchatAPIImpl.this.timeout);
                }

                @Override
                public void notifyBeginStarting(APIConnector conn) {
                    TeamChatLogManager.getLogger().info("Starting");
                }
            };
        } else {
            this.callback = callback;
        }
        return this;
    }

    public TeamchatAPIImpl setTimeout(int t) {
        timeout = t;
        return this;
    }

    /**
     * Any earlier stream is stopped first, so only one connector is live at a time. The new
     * connector receives the current user data, callback, endpoint, timeout and executor, with
     * this object as its data callback.
     */
    public TeamchatAPIImpl startReceivingEvents(Object o) {
        stopReceivingEvents();
        workflow = o;
        ev = new EventStreamConnector(udata, callback, endpoint, this, timeout, ex);
        // A failure to start is printed, not thrown, so the caller gets this object back even when
        // no events will arrive.
        try {
            ev.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * When no stream exists, ev is null, the call throws, and the empty catch absorbs it;
     * persistence shutdown is then skipped as well.
     */
    public TeamchatAPIImpl stopReceivingEvents() {
        try {
            ev.stop();
            ev = null;
            data.shutdownPersistence();
        } catch (Exception e) {

        }
        return this;
    }

    /**
     * Returns the id to send to, adding members or creating the room first when needed. An id
     * without "@" is used as is, after adding any queued members. An id containing "@" is treated
     * as a member email, and a room is created with that email. With no id, a room is created from
     * the queued members. With no id and no queued members the result is null.
     */
    private String getRoomId(Room r){
        RoomImpl roomImpl=(RoomImpl)r;
        String emails=null;
        String ids=null;
        // Example: a room with id "r1" and queued entries "42" and an email sends addMember with
        // emailids set to the email and userIds "42", and then returns "r1".
        if(roomImpl.getId()!=null){
            if(!roomImpl.getId().contains("@"))
                if(roomImpl.getEmailsToAdd().size()>0){
                    String emailids="";
                    String userIds="";

                    Iterator<String> it= roomImpl.getEmailsToAdd().iterator();
                    while(it.hasNext()){
                        String emailOrUserId=it.next();
                        try{
                            // Entries that parse as a long are user ids and the rest are emails.
                            // The parse runs on the untrimmed entry, so " 42" fails it and is
                            // sent, trimmed, in the email list.
                            Long.valueOf(emailOrUserId);
                            if(userIds.length()>0)
                                userIds+=",";

                            userIds+=emailOrUserId.trim();
                        }catch (Exception e){
                            if(emailids.length()>0)
                                emailids+=",";

                            emailids+=emailOrUserId.trim();
                        }
                    }
                    try {
                        // Adding members does not stop the send: on failure the handlers are told
                        // and the existing id is still returned.
                        dependencyResolver.getServerAPIFactory(endpoint).createRoomAPI().addMember(udata.getAuthKey(),roomImpl.getId(),emailids,userIds);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SendMessageErrorContext ctx = new SendMessageErrorContext(e, r);
                        Iterator<SendMessageErrorHandler> iter = ErrorHandlerManager.getSendMessageErrorHandlers().iterator();
                        while(iter.hasNext()){
                            SendMessageErrorHandler handler=iter.next();
                            try {
                                handler.handleError(ctx);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                    return r.getId();
                }
                else
                    return roomImpl.getId();

            else
                emails=roomImpl.getId().trim();
        }else if(roomImpl.getId() == null){
            // With no id, both lists start as empty strings, so the create call below runs even
            // when every entry lands in one list.
            if(roomImpl.getEmailsToAdd().size()>0){
                emails="";
                ids="";
                Iterator<String> it= roomImpl.getEmailsToAdd().iterator();
                while(it.hasNext()){
                    String emailOrUserId=it.next();
                    try{
                        Long.valueOf(emailOrUserId);
                        if(ids.length()>0)
                            ids+=",";
                        ids+=emailOrUserId.trim();
                    }catch (Exception e){
                        if(emails.length()>0)
                            emails+=",";
                        emails+=emailOrUserId.trim();
                    }
                }
            }
            else
                return null;
        }
        try {
            // emails and ids are both null only in no branch that reaches this point, but the
            // check keeps createRoom from running without a member list.
            if(emails!=null||ids!=null){
                // A blank or missing room name is sent as "no-name". The welcome message from the
                // room is passed along with the create request.
                String g=dependencyResolver.getServerAPIFactory(endpoint).createRoomAPI().createRoom(udata.getAuthKey(), roomImpl.getName()==null||roomImpl.getName().trim().equals("")?"no-name":roomImpl.getName(),emails,ids,roomImpl.welcomeMessage());
                TeamChatLogManager.getLogger().info("Create room resp:"+g);


                JSONObject json=new JSONObject(g);
                // The new id is stored on the room only if the response holds "_id"; otherwise
                // getId keeps its earlier value, which for an email-addressed room is the email.
                if(json.has("_id")){
                    ((RoomImpl)r).setId(json.getString("_id"));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            SendMessageErrorContext errCtx = new SendMessageErrorContext(e, r);
            Iterator<SendMessageErrorHandler> iter = ErrorHandlerManager.getSendMessageErrorHandlers().iterator();
            while(iter.hasNext()){
                SendMessageErrorHandler handler=iter.next();
                try {
                    handler.handleError(errCtx);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        // Returns whatever id the room holds after the calls above.
        return r.getId();
    }
    /**
     * Sends everything queued on the room in order: resolve the room, log in if needed, send
     * queued removals, then send each message. Failures along the way go to the send-error
     * handlers and the method still returns this.
     */
    public TeamchatAPIImpl perform(Room room) {
        RoomImpl r = (RoomImpl) room;
        // Peer-to-peer rooms skip room resolution; their id comes back from the first send
        // response below.
        String rid = null;
        if (!r.isP2p())
           rid=getRoomId(room);

        // Logs in only when the stored token or user id is missing; the response supplies both,
        // and they are saved for later sends.
        if (udata != null && (udata.getToken() == null || udata.getUserId() == null)) {
            LoginAPI api = ServerAPIFactory.getFactory(endpoint).createLoginAPI();
            String res = null;
            try {
                // If login fails, res stays null and the parse below still runs; anything it
                // throws is reported to the handlers separately.
                res = api.login(udata.getAuthKey());
            } catch (IrrecoverableException e) {
                e.printStackTrace();
                SendMessageErrorContext errCtx = new SendMessageErrorContext(e, room);
                Iterator<SendMessageErrorHandler> iter = ErrorHandlerManager.getSendMessageErrorHandlers().iterator();
                while(iter.hasNext()){
                    SendMessageErrorHandler handler=iter.next();
                    try {
                        handler.handleError(errCtx);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }

            try {
                JSONObject json = new JSONObject(res);
                udata.updateToken(json.getJSONObject("token").getString("token"));
                udata.updateUserId(json.getJSONObject("profile").getString("userId"));
            } catch (Exception e) {
                e.printStackTrace();
                SendMessageErrorContext ctx = new SendMessageErrorContext(e, room);
                Iterator<SendMessageErrorHandler> iter = ErrorHandlerManager.getSendMessageErrorHandlers().iterator();
                while(iter.hasNext()){
                    SendMessageErrorHandler handler=iter.next();
                    try {
                        handler.handleError(ctx);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        // Without a room id the queued messages are not sent, and because this return comes before
        // the try-finally below, they stay queued on the room.
        if (rid == null && !r.isP2p()){
            TeamChatLogManager.getLogger().info("Room id not available");
            SendMessageErrorContext errCtx = new SendMessageErrorContext(new Exception("Room Id Not available."), room);
            Iterator<SendMessageErrorHandler> iter = ErrorHandlerManager.getSendMessageErrorHandlers().iterator();
            while(iter.hasNext()){
                SendMessageErrorHandler handler=iter.next();
                try {
                    handler.handleError(errCtx);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return this;
        }

        // Queued removals of a room with an id are sent before its messages.
        if (rid != null)
            for (String email : r.getEmailsToRemove()) {
                // Each removal looks up the member's user id by email, so one failed lookup is
                // reported and the others still run.
                try {
                    removeMember(email, room);
                } catch (Exception e) {
                    e.printStackTrace();
                    SendMessageErrorContext errCtx = new SendMessageErrorContext(e, room);
                    Iterator<SendMessageErrorHandler> iter = ErrorHandlerManager.getSendMessageErrorHandlers().iterator();
                    while(iter.hasNext()){
                        SendMessageErrorHandler handler=iter.next();
                        try {
                            handler.handleError(errCtx);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }

        // The finally clears the queue even when a send throws, so a later perform never resends
        // these messages.
        try {
            for (Message m : r.getMsgs()) {
                Chatlet c = null;
                Reply reply = null;


                if (m instanceof Chatlet) {
                    c = (Chatlet) m;
                    // Validation runs before any upload; anything it throws leaves the loop and
                    // reaches only the finally, with no handler notified.
                    ValidateChatlet.verifyChatlet(c);
                    if(m instanceof RichmediaChatlet){
                        RichmediaChatlet mediaChatlet=(RichmediaChatlet)m;
                        JSONObject fileUploadResp=null;
                        // The upload source is chosen by getIsUpload (see the codes below); any
                        // other value uploads nothing and the chatlet is sent without file fields.
                        AwsFileUploader awsFileUploader=dependencyResolver.getAwsFileUploader(udata,endpoint);
                        // 1 = file path, 2 = http url, 3 = base64 string
                        switch (mediaChatlet.getIsUpload()){
                            case 1:
                                fileUploadResp= awsFileUploader.uploadByFilePath(mediaChatlet.getUpload());
                                break;
                            case 2:
                                fileUploadResp=awsFileUploader.uploadByHttpUrl(mediaChatlet.getUpload());
                                break;
                            case 3:
                                fileUploadResp=awsFileUploader.uploadByBase64String(mediaChatlet.getUpload());
                                break;
                            default:
                                break;
                        }

                        // Copies the uploaded file's MIME type, size, id and URL-encoded URL onto
                        // the chatlet before it is serialised by raw() below.
                        if(fileUploadResp!=null){
                            mediaChatlet.setFileMime(fileUploadResp.getString("fileMime"));
                            // The size is rendered with decimal units, for example 1500 bytes as
                            // "1.5 kB".
                            mediaChatlet.setFileSize(humanReadableByteCount(fileUploadResp.getLong("fileSize"),true));
                            mediaChatlet.setFileUrl(URLEncoder.encode(fileUploadResp.getString("fileUrl")));
                            // A thumbnail is set only when the MIME type contains "image", from
                            // the response's thumbBase64 field.
                            if(fileUploadResp.has("fileMime") && fileUploadResp.getString("fileMime").indexOf("image")!=-1)
                                mediaChatlet.setThumbnailUrl(URLEncoder.encode(fileUploadResp.getString("thumbBase64")));
                            mediaChatlet.setFileId(fileUploadResp.getString("fileId"));

                        }

                    }

                } else if (m instanceof Reply) {
                    reply = (Reply) m;
                }


                // Serialised after the upload step so the file fields set above are part of the
                // sent text.
                String message = m.raw();
                MessageAPI messageApi = dependencyResolver.getServerAPIFactory(endpoint).createMessageAPI();
                try {
                    // Only RecoverableException is listed for RetryMaster; the send method is
                    // named as a string and called through it with the given arguments.
                    List<Class> exceptions=new ArrayList<Class>();
                    exceptions.add(RecoverableException.class);
                    String res=null;
                    if (r.isP2p()) {
                        RetryMaster retryMaster=new RetryMaster(3,1,exceptions);
                        // A p2p room addressed by user id holds that id; the value -1 means it is
                        // addressed by email instead.
                        if (r.getP2pUserId() != -1)
                            res = retryMaster.getResult(messageApi,"sendP2PMessageToMember",new Object[]{udata.getAuthKey(),r.getP2pUserId(),message},String.class);
                        else
                            res = retryMaster.getResult(messageApi,"sendP2PMessage",new Object[]{udata.getAuthKey(),r.getP2pEmail(),message},String.class);
                        JSONObject p2pRes = new JSONObject(res);
                        // The server returns the room id for a p2p send; storing it lets the alias
                        // updates below and later sends use the room.
                        r.setId(p2pRes.getString("roomId"));
                    } else {
                        res = new RetryMaster(3,1,exceptions).getResult(messageApi,"sendMessage",new Object[]{udata.getAuthKey(), rid,message},String.class);
                    }
                    TeamChatLogManager.getLogger().info("Send message resp:"+res);
                    JSONObject json = new JSONObject(res);
                    String formid = null;
                    String currentMessageId = null;
                    try {
                        // The form id sits inside the JSON string held in the response's "text"
                        // field; replies without one leave formid null.
                        formid = new JSONObject(json.getString("text")).getString("formid");
                    } catch (Exception e) {

                    }
                    // Room aliases are saved under the room's current id after every successful
                    // send.
                    if (r.getAliases() != null && r.getAliases().size() > 0) {
                        Iterator<String> it = r.getAliases().iterator();
                        while (it.hasNext()) {
                            udata.updateRoomAlias(r.getId(), it.next());
                        }
                    }
                    // A response without "_id" is reported to the handlers, but processing goes on
                    // with a null message id.
                    try {
                        currentMessageId = json.getString("_id");
                    } catch (Exception e) {
                        e.printStackTrace();
                        SendMessageErrorContext ctx = new SendMessageErrorContext(e, room);
                        Iterator<SendMessageErrorHandler> iter = ErrorHandlerManager.getSendMessageErrorHandlers().iterator();
                        while(iter.hasNext()){
                            SendMessageErrorHandler handler=iter.next();
                            try {
                                handler.handleError(ctx);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                    // For chatlets only, the form id is saved on the chatlet and each of its
                    // aliases is linked to it, and the sent message id becomes the stored last
                    // message id. onMsg compares incoming ids with that stored id to skip alias
                    // handlers for this message.
                    if (c != null) {
                        c.setFormId(formid);
                        udata.updateLastMsgId(currentMessageId);
                        Iterator<String> it = Arrays.asList(c.getAlias()).iterator();
                        while (it.hasNext()) {
                            udata.updateAlias(formid, it.next());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SendMessageErrorContext ctx = new SendMessageErrorContext(e, room);
                    Iterator<SendMessageErrorHandler> iter = ErrorHandlerManager.getSendMessageErrorHandlers().iterator();
                    while(iter.hasNext()){
                        SendMessageErrorHandler handler=iter.next();
                        try {
                            handler.handleError(ctx);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        } finally {
            r.getMsgs().clear();
        }
        return this;
    }

    /**
     * Formats a byte count with one decimal place: si uses 1000 and kMGTPE, otherwise 1024 and
     * KMGTPE with an "i" suffix. Example: 2048 with si false gives exp 1, prefix "Ki" and "2.0
     * KiB"; counts below the unit, such as 999, print as "999 B".
     */
    private static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the whole power of the unit that fits in the count, for example floor(log 1500 /
        // log 1000) = 1.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public Factory objects() {
        return factory;
    }

    public Context context() {
        return nullcontext;
    }

    public BotData data() {
        return bdata;
    }

    public UserData userData() {
        return udata;
    }

    /**
     * Calls a no-extra-argument handler on the workflow with the given API. Any exception,
     * including one thrown by the handler, is printed and not passed on.
     */
    private void invokeMethod(Method m, TeamchatAPI api) {
        try {
            m.invoke(workflow, api);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private <T> void invokeMethodWithParam(Method m, TeamchatAPI api, T payload) {
        try {
            // An InvocationTargetException carries the validation message so that it lands in the
            // same catch as reflection failures.
            if(m.getParameterTypes().length!=2)
                throw new InvocationTargetException(null,"Illegal number of arguments in method "+m.getName());
            boolean isParamPresent = false;
            int i = 0;
            Object[] params = new Object[m.getParameterTypes().length];
            for(Annotation[] a : m.getParameterAnnotations()) {
                for (Annotation ann : a) {
                    if (ann instanceof Param) {
                        params[i++] = payload;
                        isParamPresent = true;
                    }
                }
                if(a.length == 0) {
                    params[i++] = api;
                }
            }
            // A handler with no Param parameter is rejected rather than invoked with a null
            // payload.
            if (!isParamPresent)
                throw new InvocationTargetException(null, "Atleast one " + payload.getClass().getCanonicalName() + " parameter annotated with Param is required.");
            m.invoke(workflow, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles one incoming message. OnMsg handlers run for every message. Then alias and comment
     * handlers run for form replies, keyword handlers are matched on the text, and file-upload
     * handlers run when the text describes an uploaded file. "roomId" and "text" are required; a
     * missing one throws out of this method.
     */
    public void onMsg(JSONObject obj) {
        String room = obj.getString("roomId");
        String msg = obj.getString("text");
        String latestAction=null;
        String[] alias = new String[0];
        String sender = null;
        String id = null;
        String formId = null;
        String type = null;
        Map<String,Method> annotatedMethods=new HashMap<String, Method>();
        Map<String,Method> commentAnnotatedMethods=new HashMap<String, Method>();

        try {
            // When "senderObj" is present, its JSON text replaces the plain sender string in the
            // context.
            sender = obj.getString("sender");
            if(obj.has("senderObj"))
                sender=obj.getJSONObject("senderObj").toString();
        } catch (Exception e) {
            /*sender is optional*/
        }
        // The fields are read one after another inside a single try, so the first missing one
        // leaves every later one null. Example: a form message without "type" gets formId and
        // aliases, but type and latestAction stay null. Plain text fails at the JSON parse and
        // leaves all of them null.
        try {
            id = obj.getString("_id");
            JSONObject json = new JSONObject(msg);
            formId = json.getString("formid");
            if (formId != null)
                alias = udata.getAlias(formId);
            type = json.getString("type");
            latestAction=new JSONObject(msg).getString("latestAction");
        } catch (Exception e) {/*not a form message*/}

        String flowletId = null;
        FlowletImpl f = null;
        // The flowlet is found by form id first, then by room, and is rebuilt from its stored JSON
        // data.
        if (formId != null) {
            flowletId = udata.getFlowletForFormid(formId);
            if (flowletId == null)
                flowletId = udata.getFlowletForRoom(room);
            if (flowletId != null)
                f = new FlowletImpl(flowletId, new JSONObject(udata.getFlowletData(flowletId)));
        }

        // Each message gets its own context and a ContextualTeamchatAPI that binds calls such as
        // performPostInCurrentRoom to this room.
        Context current = new ContextImpl(sender, room, msg, null, udata.getAlias(formId), this.context(), f);
        TeamchatAPI api = new ContextualTeamchatAPI(current, this);

        //Invoke OnKeyword,OnKeywordWithParam and OnMsg
        KeywordHandlers keywordHandlers = getKeywordMethods(workflow);
        // Handler maps are rebuilt by reflection for each message, so the handler sets always
        // reflect the workflow object's current class.
        KeywordHandlers keywordWithParamHandlers = getKeywordWithParamMethods(workflow);
        Set<Method> onMsgAnnotatedMethods=getAllMsgMethods(workflow);

        Iterator<Method> onMsgIter=onMsgAnnotatedMethods.iterator();
        while (onMsgIter.hasNext()){
            try {
                Method method=onMsgIter.next();
                invokeMethod(method, api);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //Invoke OnAlias Annotated Methods
        if((latestAction!=null&&latestAction.equals("reply"))||(type!=null&&type.equals("locform")))
            annotatedMethods=getAliasMethods(workflow);

        // Alias and comment handlers run only when a last message id is stored and differs from
        // this message's id, so the echo of the message perform just sent does not trigger them.
        String lastMessageIdFromDB=udata.getLastMsgId();
        for (String currentAlias : alias)
            if (annotatedMethods.containsKey(currentAlias) && lastMessageIdFromDB!=null && !lastMessageIdFromDB.equals(id))
                try {
                    Method method = annotatedMethods.get(currentAlias);
                    invokeMethod(method, api);
                } catch (Exception e) {
                    e.printStackTrace();
                }

        //Invoke OnComment Annotated Methods
        if (latestAction!=null&&latestAction.equals("comment")) {
            // Comment handlers are looked up only for comments; for other messages the empty map
            // above keeps the loop below from matching.
            commentAnnotatedMethods = getCommentMethods(workflow);
        }
        for (String currentAlias : alias)
            if (commentAnnotatedMethods.containsKey(currentAlias) && lastMessageIdFromDB!=null &&!lastMessageIdFromDB.equals(id))
                try {
                    Method method = commentAnnotatedMethods.get(currentAlias);
                    invokeMethod(method, api);
                } catch (Exception e) {
                    e.printStackTrace();
                }


        // A reply to the help chatlet carries the chosen keyword in its "resp" field; swapping it
        // into msg lets the keyword matching below dispatch it like typed text.
        for(String currentAlias : alias)
            if(GlobalConstants.reservedAliasforHelp.equals(currentAlias)){
                try {
                    msg = api.context().currentReply().getField("resp");
                } catch (JSONException e) {
                }
            }
        // Matching order: exact case-sensitive keyword, then the lowercased text against
        // case-insensitive keywords, then the built-in "help". A keyword registered as "help"
        // therefore takes priority over the built-in list.
        if(keywordHandlers.getCaseSensitiveMethods().containsKey(msg)){
            try {
                Method method=keywordHandlers.getCaseSensitiveMethods().get(msg);
                invokeMethod(method,api);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else if (keywordHandlers.getCaseInSensitiveMethods().containsKey(msg.toLowerCase())) {
            try {
                Method method=keywordHandlers.getCaseInSensitiveMethods().get(msg.toLowerCase());
                invokeMethod(method,api);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else if("help".equals(msg.toLowerCase())){
            // Only when no keyword matched does the text fall through to the prefix-matching
            // handlers below.
            postHelpChatlet(api);
        }else{

            boolean isProcessed=false;
            String key=null;
            Method method=null;

            // Every case-sensitive key that prefixes the text is invoked; there is no break, so
            // overlapping keys all fire. Example: key "weather " with text "weather Paris" passes
            // "Paris".
            Iterator<Map.Entry<String,Method>> iter=keywordWithParamHandlers.getCaseSensitiveMethods().entrySet().iterator();
            while (iter.hasNext()){
                Map.Entry<String,Method> entry=iter.next();
                key=entry.getKey();
                if(msg.startsWith(key)){
                    isProcessed=true;
                    method=entry.getValue();
                    invokeMethodWithParam(method,api,msg.substring(key.length()));
                }
            }

            // Case-insensitive keys are tried only if no case-sensitive key matched. The prefix
            // test uses the lowercased text, but the payload is cut from the original text, so its
            // case is kept.
            if(!isProcessed){
                iter=keywordWithParamHandlers.getCaseInSensitiveMethods().entrySet().iterator();
                while (iter.hasNext()){
                    Map.Entry<String,Method> entry=iter.next();
                    key=entry.getKey();
                    if(msg.toLowerCase().startsWith(key)){
                        isProcessed=true;
                        method=entry.getValue();
                        invokeMethodWithParam(method,api,msg.substring(key.length()));
                    }
                }
            }


        }

        try{
            // Text that is not JSON, such as a plain chat line, throws here, and the error is
            // logged.
            JSONObject jsonObject=new JSONObject(msg);
            // Requires the first media entry to have fileMime, fileName, fileUrl and size, and a
            // latestAction field, and skips comments. The comment check uses latestAction as
            // parsed earlier, which is null if a field before it was missing.
            if(jsonObject.has("content")&&jsonObject.getJSONObject("content").has("media")&&jsonObject.getJSONObject("content").getJSONArray("media").getJSONObject(0)!=null&&jsonObject.getJSONObject("content").getJSONArray("media").getJSONObject(0).has("fileMime")&&jsonObject.getJSONObject("content").getJSONArray("media").getJSONObject(0).has("fileName")&&jsonObject.getJSONObject("content").getJSONArray("media").getJSONObject(0).has("fileUrl")&&jsonObject.getJSONObject("content").getJSONArray("media").getJSONObject(0).has("size")&&jsonObject.getString("latestAction")!=null&&!"comment".equalsIgnoreCase(latestAction)){
                FileUploadDetails fileUploadDetails=new FileUploadDetails(jsonObject.getJSONObject("content").getJSONArray("media").getJSONObject(0).getString("size"),jsonObject.getJSONObject("content").getJSONArray("media").getJSONObject(0).getString("fileMime"),jsonObject.getJSONObject("content").getJSONArray("media").getJSONObject(0).getString("fileName"),jsonObject.getJSONObject("content").getJSONArray("media").getJSONObject(0).getString("fileUrl"));
                Iterator<Method> fileUploadAnnotatedMethodsIter=getUploadMethods(workflow).iterator();
                while (fileUploadAnnotatedMethodsIter.hasNext()){
                    Method uploadAnnotatedMethod=fileUploadAnnotatedMethodsIter.next();

                    // Each upload handler gets the file details as its Param argument through
                    // invokeMethodWithParam.
                    invokeMethodWithParam(uploadAnnotatedMethod,api,fileUploadDetails);

                }
            }
        }catch (Exception e){
            TeamChatLogManager.getLogger().error(e);
        }
    }

    /**
     * Builds one event record from the raw event, runs OnEvent handlers for every event, and then
     * runs the member-added, bot-added, left and removed dispatchers, each of which checks the
     * type itself. "roomId", "sender" and the replacements target are read outside any try, so a
     * missing one throws out of this method.
     */
    public void onEvent(JSONObject obj) {
        String room = obj.getString("roomId");
        String sender = obj.getString("sender");
        JSONObject event = new JSONObject();
        // Fields are copied in order inside one try, so a missing field leaves the event without
        // it and every field after it.
        try {
            event.put("date", obj.getLong("date"));
            event.put("userId", obj.getJSONObject("replacements").getString("target"));
            event.put("message", obj.getString("text"));
            event.put("type", obj.getString("type"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The flag passed to EventImpl is true when the event's target is the bot's own user id.
        EventImpl memberEvent = new EventImpl(event.toString(), this.udata.getUserId().equals(obj.getJSONObject("replacements").getString("target")), null);
        Context current = new ContextImpl(sender, room, null, memberEvent, new String[0], this.context(), null);
        TeamchatAPI api = new ContextualTeamchatAPI(current, this);

        //Invoke OnEvent Annotated Methods, for every member event
        for (Method m : getEventAnnotatedMethods(workflow))
            invokeMethod(m, api);

        //Invoke OnMemberAdded, @OnBotAdded
        if ("joined".equals(obj.getString("type"))) {

            // Without "info", the single target becomes the added member unless it is the bot
            // itself; a bot-only join is left to invokeOnBotAdded.
            if (!obj.has("info") && !this.udata.getUserId().equals(event.getString("userId"))) {
                //Normal member add
                List<UserDetail> joinedUsers = new ArrayList<UserDetail>();
                joinedUsers.add(new UserDetail(event.getString("userId"), "", ""));
                invokeOnMemberAdded(event, joinedUsers, sender, room);
            } else if (obj.has("info")) {
                //Group add
                List<UserDetail> usersJoined = new ArrayList<UserDetail>();
                // For a group add, every listed user except the bot becomes an added member; the
                // bot's entry only rewrites the event's userId.
                JSONArray usersJsons = obj.getJSONObject("info").getJSONArray("users");
                for (int i = 0; i < usersJsons.length(); i++) {
                    if (!this.udata.getUserId().equals(usersJsons.getJSONObject(i).getString("userId"))) {
                        JSONObject jsonObject = usersJsons.getJSONObject(i);
                        usersJoined.add(new UserDetail(jsonObject.getString("userId"), jsonObject.getString("email"), jsonObject.getString("name")));
                    } else {
                        event.put("userId", usersJsons.getJSONObject(i).getString("userId"));
                    }
                }
                // If the bot was the only user listed, the list is empty and invokeOnMemberAdded
                // returns without calling handlers.
                invokeOnMemberAdded(event, usersJoined, sender, room);
            }
        }
        invokeOnBotAdded(obj, sender, room, event);
        invokeOnMemberLeft(obj, sender, room, event);
        invokeOnMemberRemoved(obj, sender, room, event);

    }

    /**
     * Calls every OnMemberAdded handler with one MemberAdded event for the whole list; a null or
     * empty list calls none.
     */
    public void invokeOnMemberAdded(JSONObject obj, List<UserDetail> joinedUsers, String sender, String room) {
        if (joinedUsers == null || joinedUsers.size() == 0)
            return;
        MemberAdded event = new MemberAdded(obj, joinedUsers);
        Context current = new ContextImpl(sender, room, null, event, new String[0], this.context(), null);
        TeamchatAPI api = new ContextualTeamchatAPI(current, this);

        Iterator<Method> methodsIter = getOnJoinedAnnotatedMethods(workflow).iterator();
        while (methodsIter.hasNext()) {
            Method m = methodsIter.next();
            invokeMethod(m, api);
        }
    }

    /**
     * Acts only on joined events whose replacements target is the bot's own user id; every other
     * event returns without calling handlers.
     */
    public void invokeOnBotAdded(JSONObject obj, String sender, String room, JSONObject event) {
        //Invoke OnBotAdded Annotated Methods
        if ("joined".equals(obj.getString("type"))) {
            // The bot's own entries in the "info" block's users array become the event's user list.
            // A join without "info" names the bot alone, so its email and name are left empty.
            if (!this.udata.getUserId().equals(obj.getJSONObject("replacements").getString("target")))
                return;

            List<UserDetail> botUser = new ArrayList<UserDetail>();
            if (!obj.has("info"))
                botUser.add(new UserDetail(event.getString("userId"), "", ""));
            // With no "info" block an empty array is scanned, so the list holds only the entry
            // added above.
            JSONArray usersJsons = obj.has("info") ? obj.getJSONObject("info").getJSONArray("users") : new JSONArray();
            for (int i = 0; i < usersJsons.length(); i++) {
                if (this.udata.getUserId().equals(usersJsons.getJSONObject(i).getString("userId"))) {
                    JSONObject jsonObject = usersJsons.getJSONObject(i);
                    botUser.add(new UserDetail(jsonObject.getString("userId"), jsonObject.getString("email"), jsonObject.getString("name")));
                }
            }
            BotAdded botEvent = new BotAdded(event, botUser);
            Context current = new ContextImpl(sender, room, null, botEvent, new String[0], this.context(), null);
            TeamchatAPI api = new ContextualTeamchatAPI(current, this);

            Iterator<Method> methodsIter = getOnBotAddedAnnotatedMethods(workflow).iterator();
            while (methodsIter.hasNext()) {
                Method m = methodsIter.next();
                invokeMethod(m, api);
            }
        }
    }

    /**
     * Acts only on "left" events and requires an "info" block with a users array; without it
     * getJSONObject throws out of onEvent. Every listed user is included, the bot as well.
     */
    public void invokeOnMemberLeft(JSONObject obj, String sender, String room, JSONObject event) {
        if ("left".equals(obj.getString("type"))) {
            List<UserDetail> leftUsers = new ArrayList<UserDetail>();
            JSONArray usersJsons = obj.getJSONObject("info").getJSONArray("users");
            for (int i = 0; i < usersJsons.length(); i++) {
                JSONObject jsonObject = usersJsons.getJSONObject(i);
                leftUsers.add(new UserDetail(jsonObject.getString("userId"), jsonObject.getString("email"), jsonObject.getString("name")));
            }
            // One MemberLeft event carries all departed users, and each OnMemberLeft handler is
            // called once with it.
            MemberLeft leftEvent = new MemberLeft(event, leftUsers);
            Context current = new ContextImpl(sender, room, null, leftEvent, new String[0], this.context(), null);
            TeamchatAPI api = new ContextualTeamchatAPI(current, this);

            Iterator<Method> methodsIter = getOnLeftAnnotatedMethods(workflow).iterator();
            while (methodsIter.hasNext()) {
                Method m = methodsIter.next();
                invokeMethod(m, api);
            }
        }
    }

    /**
     * Same shape as invokeOnMemberLeft, but for "kicked" events, with MemberRemoved and the
     * OnMemberRemoved handlers.
     */
    public void invokeOnMemberRemoved(JSONObject obj, String sender, String room, JSONObject event) {
        if ("kicked".equals(obj.getString("type"))) {
            List<UserDetail> kickedUsers = new ArrayList<UserDetail>();
            JSONArray usersJsons = obj.getJSONObject("info").getJSONArray("users");
            for (int i = 0; i < usersJsons.length(); i++) {
                JSONObject jsonObject = usersJsons.getJSONObject(i);
                kickedUsers.add(new UserDetail(jsonObject.getString("userId"), jsonObject.getString("email"), jsonObject.getString("name")));
            }
            MemberRemoved kickedEvent = new MemberRemoved(event, kickedUsers);
            Context current = new ContextImpl(sender, room, null, kickedEvent, new String[0], this.context(), null);
            TeamchatAPI api = new ContextualTeamchatAPI(current, this);

            Iterator<Method> methodsIter = getOnKickedAnnotatedMethods(workflow).iterator();
            while (methodsIter.hasNext()) {
                Method m = methodsIter.next();
                invokeMethod(m, api);
            }
        }
    }

    /**
     * getMethods returns only public methods, inherited ones included, so handlers must be public
     * to be found by this scan and the ones below.
     */
    public Set<Method> getAllMsgMethods(Object o) {
        Set<Method> s = new HashSet<Method>();
        Class<?> c = o.getClass();
        Method[] methods = c.getMethods();
        for (Method m : methods) {
            OnMsg methodAnno = m.getAnnotation(OnMsg.class);
            if (methodAnno != null) {
                s.add(m);
            }
        }
        return s;
    }

    /**
     * Case-sensitive keywords keep their exact value as the key; the others are stored lowercased
     * to match the lowercased text in onMsg. If two methods share a key, the one seen last wins,
     * and getMethods gives no fixed order.
     */
    public KeywordHandlers getKeywordMethods(Object o) {
        KeywordHandlers keywordHandlers= new KeywordHandlers();
        Class<?> c = o.getClass();
        Method[] methods = c.getMethods();
        for (Method m : methods) {
            OnKeyword methodAnno = m.getAnnotation(OnKeyword.class);
            if (methodAnno != null&& methodAnno.isCaseSensitive())
                keywordHandlers.getCaseSensitiveMethods().put(methodAnno.value(), m);
            else if(methodAnno!=null&&!methodAnno.isCaseSensitive())
                keywordHandlers.getCaseInSensitiveMethods().put(methodAnno.value().toLowerCase(), m);
        }
        return keywordHandlers;
    }

    /**
     * Upload handlers are returned in getMethods order and all of them are invoked in onMsg.
     */
    public List<Method> getUploadMethods(Object o) {
        List<Method> uploadMethods= new ArrayList<Method>();
        Class<?> c = o.getClass();
        Method[] methods = c.getMethods();
        for (Method m : methods) {
            OnFileUpload methodAnno = m.getAnnotation(OnFileUpload.class);
            if (methodAnno != null)
                uploadMethods.add(m);
        }
        return uploadMethods;
    }

    /**
     * Keys are the keyword followed by its delimiter, so the payload begins after the delimiter.
     * For case-insensitive entries only the keyword part is lowercased.
     */
    public KeywordHandlers getKeywordWithParamMethods(Object o) {
        KeywordHandlers keywordWithParamHandlers= new KeywordHandlers();
        Class<?> c = o.getClass();
        Method[] methods = c.getMethods();
        for (Method m : methods) {
            OnKeyWordWithParam methodAnno = m.getAnnotation(OnKeyWordWithParam.class);
            if (methodAnno != null&&methodAnno.isCaseSensitive())
                keywordWithParamHandlers.getCaseSensitiveMethods().put(methodAnno.value()+methodAnno.delimiter(), m);
            else if((methodAnno!=null)&&(!methodAnno.isCaseSensitive()))
                keywordWithParamHandlers.getCaseInSensitiveMethods().put(methodAnno.value().toLowerCase()+methodAnno.delimiter(), m);
        }
        return keywordWithParamHandlers;
    }

    /**
     * Collects OnEvent handlers; onEvent calls each of them for every member event, whatever its
     * type.
     */
    public List<Method> getEventAnnotatedMethods(Object o) {
        List<Method> l = new ArrayList<Method>();
        Class<?> c = o.getClass();
        Method[] methods = c.getMethods();
        for (Method m : methods) {
            OnEvent methodAnno = m.getAnnotation(OnEvent.class);
            if (methodAnno != null)
                l.add(m);
        }
        return l;
    }

    public List<Method> getOnJoinedAnnotatedMethods(Object o) {
        List<Method> l = new ArrayList<Method>();
        Class<?> c = o.getClass();
        Method[] methods = c.getMethods();
        for (Method m : methods) {
            OnMemberAdded methodAnno = m.getAnnotation(OnMemberAdded.class);
            if (methodAnno != null)
                l.add(m);
        }
        return l;
    }

    public List<Method> getOnBotAddedAnnotatedMethods(Object o) {
        List<Method> l = new ArrayList<Method>();
        Class<?> c = o.getClass();
        Method[] methods = c.getMethods();
        for (Method m : methods) {
            OnBotAdded methodAnno = m.getAnnotation(OnBotAdded.class);
            if (methodAnno != null)
                l.add(m);
        }
        return l;
    }

    public List<Method> getOnLeftAnnotatedMethods(Object o) {
        List<Method> l = new ArrayList<Method>();
        Class<?> c = o.getClass();
        Method[] methods = c.getMethods();
        for (Method m : methods) {
            OnMemberLeft methodAnno = m.getAnnotation(OnMemberLeft.class);
            if (methodAnno != null)
                l.add(m);
        }
        return l;
    }

    public List<Method> getOnKickedAnnotatedMethods(Object o) {
        List<Method> l = new ArrayList<Method>();
        Class<?> c = o.getClass();
        Method[] methods = c.getMethods();
        for (Method m : methods) {
            OnMemberRemoved methodAnno = m.getAnnotation(OnMemberRemoved.class);
            if (methodAnno != null)
                l.add(m);
        }
        return l;
    }

    /**
     * Maps each OnAlias value to its method; onMsg looks these up by the aliases stored for the
     * reply's form id. Duplicate values keep only one method.
     */
    public Map<String, Method> getAliasMethods(Object o) {
        Map<String, Method> l = new HashMap<String, Method>();
        Class<?> c = o.getClass();
        Method[] methods = c.getMethods();
        for (Method m : methods) {
            OnAlias methodAnno = m.getAnnotation(OnAlias.class);
            if (methodAnno != null)
                l.put(methodAnno.value(), m);
        }
        return l;
    }
    /**
     * Same as getAliasMethods but for OnComment, used only when the incoming message's latest
     * action is a comment.
     */
    public Map<String, Method> getCommentMethods(Object o) {
        Map<String, Method> l = new HashMap<String, Method>();
        Class<?> c = o.getClass();
        Method[] methods = c.getMethods();
        for (Method m : methods) {
            OnComment methodAnno = m.getAnnotation(OnComment.class);
            if (methodAnno != null)
                l.put(methodAnno.value(), m);
        }
        return l;
    }


    /**
     * Resends the flowlet's changed chatlets, saves the flowlet data, then links each chatlet's
     * room and form id to the flowlet so onMsg can find it again.
     */
    public TeamchatAPI updateFlowlet(Flowlet flowlet) {
        Set<FlowletImpl.ChatletData> chatlets = ((FlowletImpl)flowlet).chatletsToResend();
        Iterator<FlowletImpl.ChatletData> iter = chatlets.iterator();
        while (iter.hasNext()){
            FlowletImpl.ChatletData chatletData=iter.next();
            // perform runs first because it sets the form id on each chatlet from the send
            // response; the mapping loop below reads that id.
            perform(this.context().byId(chatletData.room).post(chatletData.c));
        }
        JSONObject json = ((FlowletImpl)flowlet).data();
        // The flowlet's JSON is saved under its id; onMsg rebuilds the FlowletImpl from this
        // stored text.
        udata.updateFlowletData(flowlet.id(), json.toString(0));
        iter = chatlets.iterator();
        while (iter.hasNext()){
            FlowletImpl.ChatletData chatletData=iter.next();
            try {
                String formId=chatletData.c.getFormId();
                // The room is mapped even when no form id came back; onMsg uses this room mapping
                // when the form id lookup finds nothing.
                udata.updateFlowletRoomidMapping(chatletData.room, flowlet.id());
                if(formId!=null)
                    udata.updateFlowletFormidMapping(formId, flowlet.id());
            } catch (Exception e) {
            }
        }
        return this;
    }

    /**
     * Read by perform and the room calls on each use, but copied into the event stream only when
     * startReceivingEvents runs.
     */
    public TeamchatAPI setEndPoint(String endpoint) {
        this.endpoint=endpoint;
        return this;
    }

    @Override
    public TeamchatAPI setLoggingOptions(TeamChatLoggingOptions loggingOptions) {
        // File name, level and location must all be present, and the name and location must not be
        // blank, or the options are rejected. Valid options with logging disabled are accepted and
        // change nothing.
        if(loggingOptions!=null
            &&loggingOptions.getFileName()!=null
                &&loggingOptions.getLogLevel()!=null
                &&loggingOptions.getLogLocation()!=null
                &&!"".equals(loggingOptions.getFileName().trim())
                &&!"".equals(loggingOptions.getLogLocation().trim())){
            if(loggingOptions.isLogEnabled())
                TeamChatLogManager.configure(loggingOptions.getFileName(), loggingOptions.getLogLocation(), loggingOptions.getLogLevel(),loggingOptions.isLogEnabled());
        }else
            throw new InvalidLoggingConfiguartionException("Either one or more parameters are not correctly set.");
        return this;
    }


    /**
     * Builds an HTML table of every public OnKeyword marked isPublic, with a reply button per
     * keyword that answers with the keyword in the "resp" field, which onMsg reads back. With
     * none, a fixed notice replaces the table.
     */
    private void postHelpChatlet(TeamchatAPI api) {
        boolean isHelpTextAvailable = false;
        PrimaryChatlet help = new PrimaryChatlet();

        final String currentQuestion = "The following are the available invoke points.";
        Method[] methods = workflow.getClass().getMethods();
        String questionHtml = "<h4 align=\"center\">"+ currentQuestion + "</h4>" +
                "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"width:100%;font-family:sans-serif;font-size:14px;border:1px solid #0086ca;color:#404040\"><tr style=\"background-color: #0086ca;color:#fff;\"><th style=\"vertical-align:bottom;padding:8px;text-align:left\">Keywords</th><th style=\"vertical-align:bottom;padding:8px;text-align:left\">Description</th></tr>";
        if(methods != null){
                    for (Method m : methods) {
                        OnKeyword methodAnno = m.getAnnotation(OnKeyword.class);
                        if (methodAnno != null && methodAnno.isPublic()) {
                            isHelpTextAvailable = true;
                            questionHtml = questionHtml + "<tr style=\"background-color:#fff\"><td style=\"padding:8px\">" + methodAnno.value() + "</td><td style=\"padding:8px\">" + methodAnno.description() + "</td></tr>";
                            help.addReplyAction(methodAnno.value(), "resp", methodAnno.value());
                        }
                    }
            questionHtml =questionHtml + "</table>";
            help.setQuestionHtml(questionHtml);
        }

        if (!isHelpTextAvailable) {
            help.setQuestionHtml("<h4 align=\"center\">OOp! Looks like there are no invocation keyword.</h4>");
        }

        help.alias("allowReserveAlias");
        // The reserved help alias is the alias onMsg checks for to map a help reply back onto a
        // keyword.
        api.performPostInCurrentRoom(help.alias(GlobalConstants.reservedAliasforHelp));
    }

    /**
     * Links an alias to a form id in the user data; onMsg reads these aliases to choose alias and
     * comment handlers.
     */
    public void addAlias(String formId,String alias){
        udata.updateAlias(formId,alias);
    }

    /**
     * Saves the key in the user data; perform logs in with it whenever no token or user id is
     * stored.
     */
    public TeamchatAPI setAuthenticationKey(String key){
        udata.updateAuthKey(key);
        return this;
    }

    /**
     * Handlers are kept by ErrorHandlerManager rather than this object, so they are shared with
     * any other instance that uses the same manager.
     */
    public TeamchatAPI addSendMessageErrorHandler(SendMessageErrorHandler handler){
        ErrorHandlerManager.addSendMessageErrorHandler(handler);
        return this;
    }

    public TeamchatAPI addReceiveMessageErrorHandler(ReceiveMessageErrorHandler handler){
        ErrorHandlerManager.addReceiveMessageErrorHandler(handler);
        return this;
    }

    @Override
    public TeamchatAPI leaveRoom(Room room) throws Exception {
        // A null room, or a null or blank id, is rejected before any server call. Server errors
        // propagate to the caller instead of going to the error handlers.
        if(room==null||room.getId()==null||"".equals(room.getId().trim()))
            throw new IllegalArgumentException("RoomId not available.");

        RoomsAPI roomsAPI=dependencyResolver.getServerAPIFactory(endpoint).createRoomAPI();
        roomsAPI.leaveRoom(udata.getAuthKey(),room.getId());

        return this;
    }

    @Override
    public TeamchatAPI closeRoom(Room room) throws Exception {
        if(room==null||room.getId()==null||"".equals(room.getId().trim()))
            throw new IllegalArgumentException("RoomId not available.");

        RoomsAPI roomsAPI=dependencyResolver.getServerAPIFactory(endpoint).createRoomAPI();
        roomsAPI.closeRoom(udata.getAuthKey(),room.getId());
        return this;
    }

    @Override
    public TeamchatAPI removeMember(String email, Room room) throws Exception {
        // The email is resolved to a user id through the room's member list first; an empty result
        // means no member matched and is reported as an exception.
        if(room==null||room.getId()==null||"".equals(room.getId().trim()))
            throw new IllegalArgumentException("RoomId not available.");
        if(email==null||"".equals(email.trim()))
            throw new IllegalArgumentException("Email is not available.");

        RoomsAPI roomsAPI=dependencyResolver.getServerAPIFactory(endpoint).createRoomAPI();
        String userId=getMemberId(udata.getAuthKey(),room.getId(),email);
        if(!"".equals(userId))
            roomsAPI.removeMember(udata.getAuthKey(),room.getId(),userId);
        else
            throw new IllegalArgumentException("Member not found.");

        return this;
    }

    @Override
    public TeamchatAPI changeAdminTo(String email, Room room) throws Exception {
        // Same checks and lookup as removeMember; the matched member is then made the room's
        // admin.
        if(room==null||room.getId()==null||"".equals(room.getId().trim()))
            throw new IllegalArgumentException("RoomId not available.");
        if(email==null||"".equals(email.trim()))
            throw new IllegalArgumentException("Email is not available.");

        RoomsAPI roomsAPI=dependencyResolver.getServerAPIFactory(endpoint).createRoomAPI();
        String userId=getMemberId(udata.getAuthKey(),room.getId(),email);
        if(!"".equals(userId))
            roomsAPI.changeAdmin(udata.getAuthKey(),room.getId(),userId);
        else
            throw new IllegalArgumentException("Member not found.");
        return this;
    }

    /**
     * Fetches the room's members and returns the userId of the first one whose email matches
     * exactly, case included, or an empty string when none does.
     */
    private String getMemberId(String authKey,String roomId,String email) throws Exception {
        String res=dependencyResolver.getServerAPIFactory(endpoint).createRoomAPI().getRoomMembers(udata.getAuthKey(),roomId);
        JSONObject jsonObject=new JSONObject(res);
        JSONArray jsonArray=jsonObject.getJSONArray("members");
        String userId="";
        for(int i=0;i<jsonArray.length();i++){
            JSONObject member=jsonArray.getJSONObject(i);
            if(member.has("email")&&member.getString("email").equals(email)){
                userId=member.getString("userId");
                break;
            }
        }
        return userId;
    }

}
