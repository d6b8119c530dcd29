/*
 * Receives server-library edit messages, turns them into stored user actions, executes the
 * approved ones and reports back. Public handlers unpack the MessageKeys attachment map and pass
 * the values to private methods. A submitted ADD or UPDATE_WITH first has its XML written to a
 * scratch file, an UPDATE_WITH may be sent back to the user as a query, and an admin's submission
 * is approved and run at once. Every performed action is moderated in the DAO and the requestor is
 * emailed. A successful change triggers serverManager.fileChanged, and replies go out through
 * broadcastMessage tagged with the caller's web client id.
 */
package server.useraction;

import data.PreferencesConstants;
import data.UserAction;
import data.UserActionQuery;

import entity.dao.UserActionDAO;
import entity.dao.UserConfigDAO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import logging.EmailHandler;

import messaging.Message;
import messaging.MessageKeys;

import pipeline.Preferences;

import server.ServerManager;
import server.useraction.executor.ExecutorUtil;
import server.util.UserEmailConfig;

/** The handler for actions with {@link UserAction} class.  */
public class UserActionHandler {

    /**
     * Orders actions by request date, oldest first, so a batch runs in submission order. An action
     * with a null request date makes the comparison throw NullPointerException.
     */
    private Comparator<UserAction> userActionComparator = new Comparator<UserAction>() {
        @Override
        public int compare(UserAction o1, UserAction o2) {
            Long time1 = o1.getRequestDate().getTime();
            Long time2 = o2.getRequestDate().getTime();
            return time1.compareTo(time2);
        }
    };

    /**
     * Subdirectory of the configured temp location that holds uploaded XML copies.
     */
    private final static String TEMP_UPLOAD_DIR_FOR_SERVER_LIBRARY = "serverLibraryRequests";
    
    public ServerManager serverManager;

    private Preferences prefs;

    private Logger logger;

    /**
     * Preferences and the logger are fetched once here and used later by the file and email
     * helpers.
     */
    public UserActionHandler(ServerManager serverManager) {
        this.serverManager = serverManager;
        prefs = Preferences.getPreferences();
        logger = serverManager.getLogger();
    }

    /**
     * Handles the user's answer to a query sent by sendMessageToUser. Only a YES with reason
     * UPDATE_WITH_ACTION_RESPONSE stores the action; any other reason or answer is ignored. As in
     * editServerLibraryByUser, an admin's action is approved and executed at once, while anyone
     * else's is only inserted.
     */
    public void handlerUserQueryResponse(Message message) {
        @SuppressWarnings("unchecked")
        Map<MessageKeys, Object> map = (Map<MessageKeys, Object>) message.getObject();
        UserActionQuery query = (UserActionQuery)map.get(MessageKeys.EditServerLibraryUserResponse);
        if (query.getReason() == UserActionQuery.Reason.UPDATE_WITH_ACTION_RESPONSE && query.getResponse() == UserActionQuery.Response.YES ) { 
            UserAction userAction = query.getUserAction();
            UserActionDAO.insertNew(userAction);
            if (serverManager.isServerAdmin(message.getUsername())) { //Administrators don't need to confirm action
                userAction.setStatus(UserAction.Status.APPROVED);
                if (performUserAction(userAction, message.getUsername())) {
                    serverManager.fileChanged();
                }                
            }
        }
    }

    public void performUserAction(Message message) {
        @SuppressWarnings("unchecked")
        Map<MessageKeys, Object> attachment = (Map<MessageKeys, Object>) message.getObject();

        // Unchecked cast: the attachment must hold a List of UserAction, or the loop in
        // performListUserActions fails with ClassCastException.
        List<UserAction> userActionList = (List<UserAction>) attachment.get(MessageKeys.EditServerLibraryUserActionList);
        String username = message.getUsername();
        String from = message.getFrom();
        String webClientId = message.getWebClientID();
 
        performListUserActions(userActionList, username, from, webClientId);
    }

    public void requestUserHistory(Message message) {
        @SuppressWarnings("unchecked")
        Map<MessageKeys, Object> inAttachment = (Map<MessageKeys, Object>) message.getObject();
        // Passed to the DAO filter as is, including null when the key is absent.
        Boolean showHistory = (Boolean) inAttachment.get(MessageKeys.EditServerLibraryShowHistory);

        requestUserHistory(showHistory, message.getFrom(), message.getWebClientID());
    }
     
    public void editServerByUser(Message message) {
        @SuppressWarnings("unchecked")
        Map<MessageKeys, Object> attachment = (Map<MessageKeys, Object>) message.getObject();

        UserAction userAction = (UserAction) attachment.get(MessageKeys.EditServerLibraryAction);
        String username = message.getUsername();
        String webClientID =  message.getWebClientID();
        String destanation = message.getFrom();
        String xmlContent = (String) attachment.get(MessageKeys.EditServerLibraryXmlContent);
        String filename = (String)attachment.get(MessageKeys.EditServerLibraryFilename);
        // Whether the sender is an admin is decided here, and that decides whether the action runs
        // at once.
        boolean isAdmin = serverManager.isServerAdmin(message.getUsername());

        editServerLibraryByUser(username, isAdmin, userAction, destanation, webClientID, xmlContent, filename);
    }    

    public void openFileFromScratchDir(Message message) {
        @SuppressWarnings("unchecked")
        Map<MessageKeys, Object> attachment = (Map<MessageKeys, Object>) message.getObject();

        String filepath = (String) attachment.get(MessageKeys.EditServerLibraryFilename);
        String title = (String) attachment.get(MessageKeys.EditServerLibraryTitle);
        String xmlContent = null;
        
        try {
            String tempdir = prefs.getPref(PreferencesConstants.KEY_TempFileLocation);
            // Reads the file only if its canonical path lies under the temp location. Otherwise,
            // or on an IOException, xmlContent stays null.
            if (isInsideDirectory(new File(String.valueOf(tempdir)), new File(filepath))) {
                xmlContent = readFile(filepath);
            } else {
                logger.log(Level.FINE, "File is outside of the scratch directory: " + filepath);
            }
        } catch (IOException e) {
            e.printStackTrace();
            logger.log(Level.FINE, e.getMessage(), e);
        }

        Map<MessageKeys, Object> backAttachment = new HashMap<MessageKeys, Object>();
        backAttachment.put(MessageKeys.EditServerLibraryXmlContent, xmlContent);
        backAttachment.put(MessageKeys.EditServerLibraryTitle, title);

        // The reply is sent even when nothing was read, so the client receives null content in
        // that case.
        Message reply = serverManager.createMessage(message.getFrom(), "server_library_open_file_from_scratch_dir_response", backAttachment);
        reply.setWebClientID(message.getWebClientID());
        serverManager.broadcastMessage(reply);
    }    

    /**
     * Stamps requestor and date, then for ADD and UPDATE_WITH stores the uploaded XML. An
     * UPDATE_WITH whose module type differs or whose package changed is not inserted; instead the
     * user gets a query. Only actions that pass these checks reach the DAO, and an admin's action
     * is executed right away.
     */
    private void editServerLibraryByUser(String requestorName, boolean isAdmin, UserAction userAction, String destanation, String webClientID, String xmlContent, String filename) {
        userAction.setRequestorName(requestorName);
        userAction.setRequestDate(new Date());

        if (userAction.getAction() == UserAction.Action.ADD || userAction.getAction() == UserAction.Action.UPDATE_WITH) {
            /* The uploaded XML is saved as a temporary copy */
            String storedFilePath = saveXmlFile(xmlContent);
            if (storedFilePath != null) {
                userAction.setChangedFileName(filename);
                userAction.setUpdateWithFile(storedFilePath);
            }

            if (userAction.getAction() == UserAction.Action.UPDATE_WITH) { //If UpdateWith we have to check modules if they are the same
                /* We need to be sure if user wants to update module files with same module types */
                String originalModuleType = ExecutorUtil.defineModuleType(userAction.getOriginalFilePath());
                String updateModuleType = ExecutorUtil.defineModuleType(userAction.getUpdateWithFile());
                // For example, a stored file whose module type differs from the original's stops
                // here with UPDATE_WITH_DIFFERENT_TYPES, and nothing is inserted.
                if (!originalModuleType.equals(updateModuleType)) {
                    sendModuleTypesDifferMessageToUser(destanation, webClientID, userAction);
                    return;
                }

                /* User may request an update_with to change the package of the module */
                String packageName = ExecutorUtil.defineModulePackage(storedFilePath);
                // A package change needs the user's confirmation. The action travels inside the
                // query and is inserted only if the answer comes back YES.
                if (!userAction.getOriginalPackage().equals(packageName)) {
                    sendQueryToUser(destanation, webClientID, userAction);
                    return;
                }
            } else if (userAction.getAction() == UserAction.Action.ADD) { //If new module just set the package
                // A new module takes its package and name from the temp file whose path was set
                // just above.
                ExecutorUtil.updatePackageAndNameFromTempFile(userAction);
            }
        }

        // Inserted before execution, so that moderateUserAction in performUserAction updates a
        // record that already exists.
        UserActionDAO.insertNew(userAction);

        if (isAdmin) { //Administrators don't need to confirm action
            userAction.setStatus(UserAction.Status.APPROVED);
            if (performUserAction(userAction, requestorName)) {
                serverManager.fileChanged();
            }
        }
    }

    private void requestUserHistory(Boolean showHistory, String to, String webClientID) {
        List<UserAction> filteredUserActions = UserActionDAO.getUserActions(showHistory);
        Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
        attachment.put(MessageKeys.EditServerLibraryUserActionList, filteredUserActions);
        Message reply = serverManager.createMessage(to, "server_library_get_user_history_response", attachment);
        reply.setWebClientID(webClientID);
        serverManager.broadcastMessage(reply);
    }

    /**
     * Sorting reorders the caller's list in place, so the reply carries the actions in
     * request-date order with their updated statuses. fileChanged runs once after the whole batch,
     * and only if at least one action succeeded.
     */
    private void performListUserActions(List<UserAction> userActionList, String username, String from, String webClientId) {
        boolean doUpdateServerLibrary = false;
        Collections.sort(userActionList, userActionComparator);
        for (UserAction userAction : userActionList) {
            if (performUserAction(userAction, username)) {
                doUpdateServerLibrary = true;
            }
        }
        
        sendAdminActionResponseMessage(userActionList, from, webClientId);
        if (doUpdateServerLibrary) {
            serverManager.fileChanged();
        }
    }

    /**
     * Executes only APPROVED actions; any other status is only recorded. Either way the moderation
     * date and moderator name are stored and the requestor is emailed. Returns true only for a
     * non-PROBLEM action whose status ended as SUCCEED, which tells callers the library changed.
     */
    private boolean performUserAction(UserAction userAction, String username) {
        if (userAction.getStatus() == UserAction.Status.APPROVED) {
            new ExecutionFactory().execute(userAction);
        }

        userAction.setModerationDate(new Date());
        userAction.setModeratorName(username);
        UserActionDAO.moderateUserAction(userAction);

        sendUserActionResultEmail(userAction);
        
        return userAction.getAction() != UserAction.Action.PROBLEM && userAction.getStatus() == UserAction.Status.SUCCEED;
    }

    private void sendAdminActionResponseMessage(List<UserAction> userActionList, String to, String webClientId) {
        Map<MessageKeys, Object> backAttachment = new HashMap<MessageKeys, Object>();
        backAttachment.put(MessageKeys.EditServerLibraryUserActionList, userActionList);
        Message reply = serverManager.createMessage(to, "server_library_admin_action_response", backAttachment);
        reply.setWebClientID(webClientId);
        serverManager.broadcastMessage(reply);
    }

    /**
     * Builds a plain-text note with the action type, the final status and the error message, or
     * "none" when there is none. It is sent only when the requestor has an email config.
     */
    private void sendUserActionResultEmail(UserAction userAction) {
        StringBuilder sb = new StringBuilder();
        sb.append("This is message from Pipeline server.");
        sb.append("\n");
        sb.append("Your query for action ");
        sb.append(userAction.getAction().toString());
        sb.append(" was ");
        sb.append(userAction.getStatus());
        sb.append(".\n");
        sb.append("Additional message: ");
        sb.append(userAction.getErrorMessage() != null ? userAction.getErrorMessage() : "none");

        UserEmailConfig emailConfig = UserConfigDAO.getUserEmailConfig(userAction.getRequestorName());
        if (emailConfig != null) {
            sendEmail(emailConfig.getEmail(), "Server library request " + userAction.getStatus(), sb.toString());
        }
    }

    private void sendQueryToUser(String destanation, String webClientId, UserAction userAction) {
        sendMessageToUser(destanation, webClientId, userAction, UserActionQuery.Reason.UPDATE_WITH_ACTION_CONFIRM);
    }

    private void sendModuleTypesDifferMessageToUser(String destanation, String webClientID, UserAction userAction) {
        sendMessageToUser(destanation, webClientID, userAction, UserActionQuery.Reason.UPDATE_WITH_DIFFERENT_TYPES);
    }

    /**
     * Wraps the action and reason in a UserActionQuery under EditServerLibraryUserResponse, the
     * same key handlerUserQueryResponse reads back.
     */
    private void sendMessageToUser(String destanation, String webClientID, UserAction userAction, UserActionQuery.Reason reason) {
        UserActionQuery userActionQuery = new UserActionQuery(reason, userAction);
        Map<MessageKeys, Object> attachments = new HashMap<MessageKeys, Object>();
        attachments.put(MessageKeys.EditServerLibraryUserResponse, userActionQuery);
        Message reply = serverManager.createMessage(destanation, "server_user_query", attachments);
        reply.setWebClientID(webClientID);
        serverManager.broadcastMessage(reply);
    }

    private String saveXmlFile(String content) {
        // A random UUID name keeps separate uploads from overwriting each other, giving
        // tempdir/serverLibraryRequests/<uuid>.pipe.
        String generateFilename = UUID.randomUUID() + ".pipe";
        String tempdir = prefs.getPref(PreferencesConstants.KEY_TempFileLocation);
        String fileDir = tempdir + File.separator + TEMP_UPLOAD_DIR_FOR_SERVER_LIBRARY + File.separator;

        File tempFile = new File(fileDir);
        // Creates every missing parent directory. The result is not checked, so a failure surfaces
        // as FileNotFoundException when the writer opens.
        tempFile.mkdirs();

        String filePath = fileDir + generateFilename;
        
        PrintWriter out = null;
        try {
            out = new PrintWriter(filePath);
            // println adds a line separator after the XML content.
            out.println(content);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            logger.log(Level.FINE, e.getMessage(), e);
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return filePath;
    }

    private boolean isInsideDirectory(File baseDir, File file) throws IOException {
        // Compares canonical paths, so ".." segments and symbolic links are resolved before the
        // prefix test. Path.startsWith matches whole name elements, so /tmp/abc does not count as
        // inside /tmp/ab.
        return file.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath());
    }

    private String readFile(String file) throws IOException {
        @SuppressWarnings("resource")
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line = null;
        StringBuilder stringBuilder = new StringBuilder();
        String ls = System.getProperty("line.separator");

        // readLine strips line endings and each line is re-terminated with the platform separator.
        // The result therefore always ends with a separator, even if the file did not.
        while((line = reader.readLine()) != null) {
            stringBuilder.append(line);
            stringBuilder.append(ls);
        }

        if (reader != null) {
            reader.close();
        }
        
        return stringBuilder.toString();
    }

    private void sendEmail(String recipient, String subject, String message) {
        // A null or empty address skips sending without any notice.
        if (recipient != null && recipient.length() != 0) {        
            Properties props = new Properties();
            String smtpHost = prefs.getPref(PreferencesConstants.KEY_EmailerSMTPHost);;
            String sender = prefs.getPref(PreferencesConstants.KEY_EmailerSender);

            // SMTP settings come from EmailHandler for the configured host, and a new Session is
            // built for every mail.
            props.putAll(EmailHandler.smtpProperties(smtpHost));
            Session session = Session.getInstance(props);

            try {
                javax.mail.Message msg = new MimeMessage(session);
                msg.setFrom(new InternetAddress(sender));
                InternetAddress toAddress = new InternetAddress(recipient);

                msg.setRecipient(javax.mail.Message.RecipientType.TO, toAddress);
                msg.setSubject(subject);
                msg.setSentDate(new Date());
                msg.setText(message);
                Transport.send(msg);
            } catch (MessagingException ex) {
                ex.printStackTrace();
            }
        }
    }

}
