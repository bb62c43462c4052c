/*
 * Builds the JSON for a file-sharing chatlet from a template whose file keys (fileMime, fileUrl,
 * fileSize, fileId, thumbBase64) start empty and are filled by the fluent setters. The constructor
 * parses the template and assigns a random fileId. upload() records a source and its kind in
 * fields outside the JSON, read back through getUpload and getIsUpload, and also sets fileName.
 * raw() serializes only the JSON, so the upload fields never appear in it.
 */
package com.renrovik.client.sdk.chatlets;

import com.renrovik.client.sdk.Chatlet;
import com.renrovik.client.sdk.Comment;
import com.renrovik.client.sdk.Reply;
import com.renrovik.client.sdk.impl.CommentImpl;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

public class RichmediaChatlet implements Chatlet {
    private JSONObject chatlet = null;
    private ArrayList<String> registerForReply = new ArrayList<>();
    private String formid;
    /**
     * Source given to upload(), to be read according to isUpload; null until upload() runs.
     */
    private String upload;
    /**
     * -1 until upload() is called; afterwards it holds the chosen UploadType's code.
     */
    private int isUpload = -1;

    public int getIsUpload() {
        return isUpload;
    }

    public String getUpload() {
        return upload;
    }

    /**
     * Records where the file comes from and how to read it, and stores name as fileName. The
     * "fileUrl" key is left unchanged by this call.
     */
    public RichmediaChatlet upload(String source, UploadType type,String name) {
        upload = source;
        isUpload = type.getUploadType();
        this.setFileName(name);
        return this;
    }

    @Override
    public Chatlet alias(String alias) {
        registerForReply.add(alias);
        return this;
    }

    @Override
    public String[] getAlias() {
        return registerForReply.toArray(new String[0]);
    }

    /**
     * Kind of upload source, wrapping an int code; the three constants give codes 1, 2 and 3, and
     * the public constructor accepts any other code too.
     */
    public static class UploadType {
        private int uploadType;

        public UploadType(int type) {
            this.uploadType = type;
        }

        public int getUploadType() {
            return uploadType;
        }

        final public static UploadType FILE_PATH = new UploadType(1);
        final public static UploadType HTTP_URL = new UploadType(2);
        final public static UploadType BASE64String = new UploadType(3);
    }

    public RichmediaChatlet() {
        chatlet = new JSONObject(getTemplate());
        // Every new instance gets a random fileId; setFileId replaces it.
        setFileId(UUID.randomUUID().toString());
    }

    private String getTemplate() {
        // Unlike the other chatlet templates here, addcomment is a JSON boolean true and
        // actionreplace starts empty instead of "replace".
        return "{" +
                "    \"summdesc\": {" +
                "        \"fields\": []" +
                "    }," +
                "    \"detailsLinkVisibility\": \"all\"," +
                "    \"detdesc\": {" +
                "        \"showcount\": \"false\"," +
                "        \"label\": \"Replies\"," +
                "        \"fields\": []" +
                "    }," +
                "    \"type\": \"primary\"," +
                "    \"content\": {" +
                "        \"text\": \"This form is not supported on the current version of Teamchat.\"" +
                "    }," +
                "    \"fileMime\": \"\"," +
                "    \"fileUrl\": \"\"," +
                "    \"fileSize\": \"\"," +
                "    \"fileId\": \"\"," +
                "    \"thumbBase64\": \"\"," +
                "    \"xslt\": \"rmform-2.7.2\"," +
                "    \"comments\": {" +
                "        \"addcomment\": true" +
                "    }," +
                "    \"quesl\": \"Question\"," +
                "    \"actionreplace\": \"\"," +
                "    \"actions\": {" +
                "        \"actitem\": []" +
                "    }," +
                "    \"displayname\": \"Richmedia\"" +
                "}";
    }

    public RichmediaChatlet setFileMime(String mime) {
        chatlet.put("fileMime", mime);
        return this;
    }

    public RichmediaChatlet setFileUrl(String url) {
        chatlet.put("fileUrl", url);
        return this;
    }

    public RichmediaChatlet setFileName(String name) {
        // fileName is not in the template, so the key first appears when this method or upload()
        // runs.
        chatlet.put("fileName", name);
        return this;
    }

    public RichmediaChatlet setThumbnailUrl(String url) {
        // The value goes into thumbBase64, the same key the template starts empty.
        chatlet.put("thumbBase64", url);
        return this;
    }

    public RichmediaChatlet setFileSize(String size) {
        chatlet.put("fileSize", size);
        return this;
    }

    public void setFileId(String fileId) {
        chatlet.put("fileId", fileId);
    }

    @Override
    public Reply createReply() {
        return null;
    }

    @Override
    public String raw() {
        // Serializes only the JSON tree; upload, isUpload, formid and the aliases are not
        // included.
        return chatlet.toString(0);
    }

    @Override

    public void setFormId(String formid) {
        this.formid = formid;
    }

    @Override
    public String getFormId() {
        return formid;
    }

    @Override

    public void setXSLTForChatlet(String xslt) {
        chatlet.put("xslt", xslt);
    }

    @Override
    public Comment createComment() {
        // Uses the formid field, which is null until setFormId.
        return new CommentImpl(formid);
    }

    @Override
    public void setMetaInfo(String metaInfo) {
        chatlet.put("meta-info", metaInfo);
    }

    @Override
    public String getMetaInfo() {
        return null;
    }

    @Override
    public Chatlet setLocale(String locale) {
        return setLocale(locale,"dd MMM yyyy hh:mm a");
    }

    @Override
    public Chatlet setLocale(String locale,String dateformat) {
        chatlet.put("datelocale", locale);
        chatlet.put("dateformat", dateformat);
        return this;
    }

    @Override
    public Chatlet setExpiry(long epoch) {
        chatlet.put("futureExpiry", epoch);
        return this;
    }

    @Override

    public Chatlet setDisplayName(String name) {
        chatlet.put("displayname", name);
        return this;
    }

    @Override
    public Chatlet enableMultipleReplies() {
        chatlet.put("actionreplace", "");
        return this;
    }

    @Override
    public Chatlet disableMultipleReplies() {
        chatlet.put("actionreplace", "replace");
        return this;
    }
}
