/*
 * Translates text commands from the internal message bus into network operations, and turns the
 * resulting callbacks back into reply messages. executeMessage matches the message body and
 * unpacks its attachment map. It files the message in pendingRequest under a fresh random UUID and
 * hands that UUID to a Communicator or PipelineServer. When those objects report back through the
 * Acceptor methods with the same UUID, the original message is looked up, wrapped with the result
 * and broadcast to its sender. One-shot replies remove the entry, while progress and status
 * updates keep it until a final state; live servers are tracked by port, and connections are
 * looked up by ID through the CommunicatorCollector singleton.
 */
package network;

import data.PreferencesConstants;
import data.URL;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import messaging.AbstractManager;
import messaging.Message;
import messaging.MessageKeys;

import network.message.NetworkMessageTransferMessage;
import network.net.Acceptor;
import network.net.Communicator;
import network.net.CommunicatorCollector;
import network.net.CommunicatorFactory;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.PipelineServer;
import network.net.ProblemReply;
import network.net.ServerInfo;

import pipeline.Preferences;

import security.EncryptedCertificate;

public class NetworkManager extends AbstractManager implements Acceptor {
    
    /**
     * Running servers keyed by port. Entries are added only in pipelineServerBirth and removed
     * only in pipelineServerDeath, so a server that has started but not yet reported birth is
     * invisible to stopServer and listServers.
     */
    private Map<Integer,PipelineServer> servers;
    
    /**
     * Messages awaiting a reply, keyed by the UUID from registerMessage. Each Acceptor callback
     * uses its uuid argument to find the requester and decides whether the entry is finished; both
     * maps are ConcurrentHashMaps, so executeMessage and the callbacks can use them without extra
     * locking.
     */
    private Map<String, Message> pendingRequest;
    private static final Preferences pref = Preferences.getPreferences();  //return a refrence to a singleton
    
    /**
     * Boolean.valueOf yields true only for the text "true", ignoring case, and false for anything
     * else including a missing preference.
     */
    private final boolean privilegeEscalation = Boolean.valueOf(pref.getPref(PreferencesConstants.KEY_UsePrivilegeEscalation));
    private final int systemVersion;
    private final int packetSize;
    private final CommunicatorFactory communicatorFactory;
    
    // args are not used; behaves like the default constructor
    public NetworkManager(String[] args) {
        super("NetworkManager");
        servers = new ConcurrentHashMap<>();
        pendingRequest = new ConcurrentHashMap<>();
        // The packet size preference must hold a decimal integer, otherwise Integer.parseInt
        // throws NumberFormatException and construction fails.
        packetSize = Integer.parseInt(pref.getPref(PreferencesConstants.KEY_NetworkPacketSize));
        systemVersion = 113;
        
        // The factory receives this manager as its Acceptor together with the version and packet
        // size, so every communicator it creates shares those values and reports back to this
        // object.
        communicatorFactory = new CommunicatorFactory(this,systemVersion,packetSize);
    }
    
    public NetworkManager() {
        super("NetworkManager");
        servers = new ConcurrentHashMap<>();
        pendingRequest = new ConcurrentHashMap<>();
        packetSize = Integer.parseInt(pref.getPref(PreferencesConstants.KEY_NetworkPacketSize));
        systemVersion = 113;
        
        communicatorFactory = new CommunicatorFactory(this,systemVersion,packetSize);
    }
    
    @Override
    protected void executeMessage(Message message) {
        // Dispatches on the exact message text; an unknown text is ignored with no reply. Most
        // branches register the message first, so the uuid travels with the request and identifies
        // the reply later.
        String messageBody = message.getMessage();
             
        if(messageBody.equals("connect")){ 
            @SuppressWarnings("unchecked")
                Map<MessageKeys,Object> attachment = (Map<MessageKeys,Object>)message.getObject();
            Integer portNumber = (Integer)attachment.get(MessageKeys.Port);
            String server = (String)attachment.get(MessageKeys.ServerName);
            String userName = (String)attachment.get(MessageKeys.Username);
            String password = (String)attachment.get(MessageKeys.Password);
            EncryptedCertificate ec = (EncryptedCertificate)attachment.get(MessageKeys.EncryptedCertificate);
            
            // Credentials are tried in order: a non-empty username and password, then a
            // certificate, then a bare ping. For example, a username with an empty password but a
            // certificate present takes the certificate branch.
            if(userName != null && !userName.equals("") && password != null && !password.equals("")){
                String uuid = registerMessage(message);
                makeConnection(uuid, message.getWebClientID(), server,portNumber, userName, password);
            }
            else if(ec != null){
                String uuid = registerMessage(message);
                makeConnection(uuid, message.getWebClientID(), server, portNumber, ec);
            }
            else{
                // without credentials the server refuses the login, and that status is the reply
                String uuid = registerMessage(message);
                pingConnection(uuid, server, portNumber);
            }
        }
        else if(messageBody.equals("startServer")){ 
             @SuppressWarnings("unchecked")
                Map<MessageKeys,Object> attachment = (Map<MessageKeys,Object>)message.getObject();
            Integer portNumber = (Integer)attachment.get(MessageKeys.Port);
           
            String uuid = registerMessage(message);
            // A missing Port entry makes the unboxing to int throw NullPointerException. The
            // server is not put into servers here; that happens only when it reports birth.
            startServer (uuid, portNumber);
        }
        
         else if(messageBody.equals("bye")){ 
              @SuppressWarnings("unchecked")
                Map<MessageKeys,Object> attachment = (Map<MessageKeys,Object>)message.getObject();
            String communicatorID = (String)attachment.get(MessageKeys.CommunicatorID);
           
            String uuid = registerMessage(message);
            sendBye(uuid, communicatorID);
        }
          else if(messageBody.equals("ping")){ 
               @SuppressWarnings("unchecked")
                Map<MessageKeys,Object> attachment = (Map<MessageKeys,Object>)message.getObject();
            Integer portNumber = (Integer)attachment.get(MessageKeys.Port);
            String server = (String)attachment.get(MessageKeys.ServerName);
           
            String uuid = registerMessage(message);
            pingConnection(uuid, server,portNumber);
        }
          else if(messageBody.equals("fileTransfer")){
              @SuppressWarnings("unchecked")
                Map<MessageKeys,Object> attachment = (Map<MessageKeys,Object>)message.getObject();
              String communicatorID = (String)attachment.get(MessageKeys.CommunicatorID);
              URL sourceURL = (URL)attachment.get(MessageKeys.SourceURL);
              URL sinkURL = (URL)attachment.get(MessageKeys.SinkURL);
              Boolean updateFlag = (Boolean)attachment.get(MessageKeys.UpdateFlag);
              // A missing UpdateFlag means false. The Username entry, when present, is passed on
              // as the file owner, whereas putFile passes no owner.
              if(updateFlag == null)
                  updateFlag = false;
              String fileOwner = null;
              if(attachment.containsKey(MessageKeys.Username))
                  fileOwner = (String)attachment.get(MessageKeys.Username);
              String uuid = registerMessage(message);
              fileTransfer(uuid,communicatorID,sourceURL,sinkURL,fileOwner,updateFlag);
          }
          else if(messageBody.equals("listConnections")){
              String uuid = registerMessage(message);
              listConnections(uuid,message.getWebClientID());
          }
          else if(messageBody.equals("stopServer")){
              @SuppressWarnings("unchecked")
                Map<MessageKeys,Object> attachment = (Map<MessageKeys,Object>)message.getObject();
              Integer portNumber = (Integer)attachment.get(MessageKeys.Port);
              
              // Nothing is registered, so no reply is tied to this message, and a port with no
              // running server is ignored.
              stopServer(portNumber);
          }
          else if(messageBody.equals("messageTransfer")){
              // This branch needs the message to be a NetworkMessageTransferMessage; any other
              // Message carrying this text fails the cast with ClassCastException.
              NetworkMessageTransferMessage nmtm = (NetworkMessageTransferMessage)message;
              String uuid = registerMessage(nmtm);
              messageTransfer(uuid,nmtm.getCommunicatorID(),nmtm.getMessageToSend());
          }
          else if(messageBody.equals("getFile")){
              @SuppressWarnings("unchecked")
                Map<MessageKeys,Object> attachment = (Map<MessageKeys,Object>)message.getObject();
              String communicatorID = (String)attachment.get(MessageKeys.CommunicatorID);
              URL sourceURL = (URL)attachment.get(MessageKeys.SourceURL);
              URL sinkURL = (URL)attachment.get(MessageKeys.SinkURL);
              Boolean updateFlag = (Boolean)attachment.get(MessageKeys.UpdateFlag);
              if(updateFlag == null)
                  updateFlag = false;
              String uuid = registerMessage(message);
              // getFile asks the remote side to send the file through sendGetFile, while putFile
              // below pushes it along the same path as fileTransfer.
              getFileTransfer(uuid,communicatorID,sourceURL,sinkURL,updateFlag);
              
          }
          else if(messageBody.equals("putFile")){
              @SuppressWarnings("unchecked")
                Map<MessageKeys,Object> attachment = (Map<MessageKeys,Object>)message.getObject();
              String communicatorID = (String)attachment.get(MessageKeys.CommunicatorID);
              URL sourceURL = (URL)attachment.get(MessageKeys.SourceURL);
              URL sinkURL = (URL)attachment.get(MessageKeys.SinkURL);
              Boolean updateFlag = (Boolean)attachment.get(MessageKeys.UpdateFlag);
              if(updateFlag == null)
                  updateFlag = false;
              String uuid = registerMessage(message);
              fileTransfer(uuid,communicatorID,sourceURL,sinkURL,null,updateFlag);
          }
          else if(messageBody.equals("fileCheck")){
              @SuppressWarnings("unchecked")
                Map<MessageKeys,Object> attachment = (Map<MessageKeys,Object>)message.getObject();
              String communicatorID = (String)attachment.get(MessageKeys.CommunicatorID);
              URL pathURL = (URL)attachment.get(MessageKeys.PathURL);
              @SuppressWarnings("unchecked")
                List<String> enabledOperations = (List<String>)attachment.get(MessageKeys.EnabledOperations);
              String uuid = registerMessage(message);
              fileCheck(uuid, communicatorID, pathURL, enabledOperations );
          }
           else if(messageBody.equals("serverStatus")){  
           
            String uuid = registerMessage(message);
            listServers(uuid);
        }
           else if(messageBody.equals("findConnection")){
               @SuppressWarnings("unchecked")
                Map<MessageKeys,Object> attachment = (Map<MessageKeys,Object>)message.getObject();
               String address = (String)attachment.get(MessageKeys.ServerName);
               Integer port = (Integer)attachment.get(MessageKeys.Port);
               String username = (String)attachment.get(MessageKeys.Username);
               
               // Unlike the other lookups, findConnection replies directly with the original
               // message and does not use pendingRequest.
               findConnection(address, port, username, message);
           }
           else if (messageBody.equals("stop")) {
                // Only tells CommandManager that this manager may stop; no connections or servers
                // are closed here.
                Message readyToStopMessage = createMessage("CommandManager", "readyToStop");
                broadcastMessage(readyToStopMessage);
           }
           else if(messageBody.equals("mkdir")){
               @SuppressWarnings("unchecked")
                Map<MessageKeys,Object> attachment = (Map<MessageKeys,Object>)message.getObject();
               String communicatorID = (String)attachment.get(MessageKeys.CommunicatorID);
               String path = (String)attachment.get(MessageKeys.Path);
               String uuid = registerMessage(message);
               mkdir(uuid, communicatorID, path);
           }  else if(messageBody.equals("stopFileTransfer")) {
               @SuppressWarnings("unchecked")
               Map<MessageKeys, Object> attachment = (Map<MessageKeys, Object>) message.getObject();
               String communicatorID = (String) attachment.get(MessageKeys.CommunicatorID);
               String file = (String) attachment.get(MessageKeys.Path);
               // Without a communicator ID the request is dropped silently; no uuid is registered,
               // so no reply is ever sent.
               if (communicatorID != null)
                   stopFileTransfer(communicatorID, file);
           }
           
                
    }
        
    /**
     * Pushes a file to the remote side, passing the uuid so that later progress and problem
     * callbacks find the request. A null source or sink sends nothing and produces no reply. An
     * unknown ID becomes a ProblemReply, which also removes the pending entry.
     */
    private void fileTransfer(String uuid,String communicatorID,URL source, URL sink,String fileOwner, Boolean updateFlag){
        if(source != null && sink != null){
                if(CommunicatorCollector.getCommunicatorCollector().containsGeneralCommunicator(communicatorID)){
                    Communicator communicator  = CommunicatorCollector.getCommunicatorCollector().getGeneralCommunicator(communicatorID);
                  communicator.sendFile(uuid,source.getPath(),sink.getPath(),fileOwner,updateFlag);
                  
                }
                else{
                  ProblemReply problemReply = new ProblemReply("invalid communicator id", communicatorID, "");
                  communicatorProblemReply(null, uuid, problemReply);
                }
        }
    }
    
    /**
     * A null file and an unknown communicator ID are both ignored. The communicator is told
     * through isClient which side of the connection it is on.
     */
    private void stopFileTransfer(String communicatorID, String file) {
        if (file == null)
            return;
        if (CommunicatorCollector.getCommunicatorCollector().containsGeneralCommunicator(communicatorID)) {
            Communicator communicator = CommunicatorCollector.getCommunicatorCollector().getGeneralCommunicator(communicatorID);
            communicator.stopFileTransfer(file, communicator.isClient());
        }
    }
    
    
    /**
     * Stops the communicator and drops the request at once, since bye expects no callback reply.
     * An unknown ID instead produces a networkOperationFailed reply.
     */
    private void sendBye(String uuid, String communicatorID){
        if(CommunicatorCollector.getCommunicatorCollector().containsGeneralCommunicator(communicatorID)){
              Communicator communicator  =CommunicatorCollector.getCommunicatorCollector().getGeneralCommunicator(communicatorID);
              communicator.stopCommunicator();
              pendingRequest.remove(uuid);
        }
        else{
            ProblemReply problemReply = new ProblemReply("invalid communicator id", communicatorID, "");
            communicatorProblemReply(null, uuid, problemReply);
        }
    }
    
    
    
    /**
     * Collects the info of every registered communicator. A reply goes out only when uuid names a
     * pending request; the null check matters because ConcurrentHashMap rejects null keys.
     * findConnection passes an empty string, which never matches a random UUID, so it gets the
     * list without a listConnections broadcast.
     */
    private List<CommunicatorInfo> listConnections(String uuid, String webClientID) {
         List<CommunicatorInfo> communicatorInfoList = new LinkedList<CommunicatorInfo>();
        for(String communicatorID : CommunicatorCollector.getCommunicatorCollector().generalCommunicatorKeySet()){
            communicatorInfoList.add(CommunicatorCollector.getCommunicatorCollector().getGeneralCommunicator(communicatorID).getInfo());
        }
        if(uuid != null){
            if(pendingRequest.containsKey(uuid)){
                Message orginalMessage = pendingRequest.get(uuid);
                Map<MessageKeys,Object> attachment = new HashMap<MessageKeys,Object>();
                attachment.put(MessageKeys.OriginalMessage, orginalMessage);
                attachment.put(MessageKeys.CommunicatorInfoList, communicatorInfoList);
                Message replyMessage = createMessage(orginalMessage.getFrom(), "listConnections", attachment);
                replyMessage.setWebClientID(webClientID);
                broadcastMessage(replyMessage);
                pendingRequest.remove(uuid);
            }
        }
        return communicatorInfoList; 
    }
    
    /**
     * Same pattern as listConnections, replying with serverStatus and the ServerInfo of every
     * server currently in servers.
     */
    private List<ServerInfo> listServers(String uuid){
        List<ServerInfo> serverInfoList = new LinkedList<>();
        for (Integer port : servers.keySet()) {
            serverInfoList.add(servers.get(port).getInfo());
        }
        if (uuid != null) {
            if (pendingRequest.containsKey(uuid)) {
                Message orginalMessage = pendingRequest.get(uuid);
                Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
                attachment.put(MessageKeys.OriginalMessage, orginalMessage);
                attachment.put(MessageKeys.ServerInfoList, serverInfoList);
                Message replyMessage = createMessage(orginalMessage.getFrom(), "serverStatus", attachment);
                broadcastMessage(replyMessage);
            }
        }
        return serverInfoList;
    }
    
    /**
     * Creates and starts the server with the request's uuid, so its birth and death callbacks can
     * be matched to this request.
     */
    private void startServer(String uuid, int port){
        PipelineServer ps = new PipelineServer(communicatorFactory, uuid, port);
        ps.setName("PipelineServer Port=" + port);
        ps.startServer();
    }
    
    private void stopServer(int port){
        PipelineServer ps = servers.get(port);
        if (ps != null) {
            ps.stopServer();
        }
    }
    
    /**
     * Forwards an arbitrary Message over the connection and removes the pending entry at the end
     * on both paths, since no callback reply is awaited. On the failure path
     * communicatorProblemReply has already removed it, so the second remove does nothing.
     */
    private void messageTransfer(String uuid,String communicatorID, Message messageToSend){
        if(CommunicatorCollector.getCommunicatorCollector().containsGeneralCommunicator(communicatorID)){
        Communicator communicator  = CommunicatorCollector.getCommunicatorCollector().getGeneralCommunicator(communicatorID);
        communicator.sendMessage(messageToSend);
        }
        else{
            ProblemReply problemReply = new ProblemReply("invalid communicator id", communicatorID,"");
            // Copying the web client ID lets the failure reply reach the same web client that sent
            // the message.
            problemReply.setWebClientID(messageToSend.getWebClientID());
            communicatorProblemReply(null, uuid, problemReply);
        }
         pendingRequest.remove(uuid);
        
    }
    
    /**
     * Requests a file from the remote side. A null source or sink sends nothing, and an unknown ID
     * is answered with networkOperationFailed.
     */
    private void getFileTransfer(String uuid,String communicatorID,URL source,URL sink, Boolean updateFlag){
        if (source != null && sink != null) {
            if(CommunicatorCollector.getCommunicatorCollector().containsGeneralCommunicator(communicatorID)){
            Communicator communicator  = CommunicatorCollector.getCommunicatorCollector().getGeneralCommunicator(communicatorID);
            communicator.sendGetFile(uuid, source.getPath(), sink.getPath(),updateFlag);
            }
            else{
            ProblemReply problemReply = new ProblemReply("invalid communicator id", communicatorID, "");
            communicatorProblemReply(null, uuid, problemReply);
            }
        }
    }
    
    /**
     * Asks the remote side about path with the given operations; the answer returns through
     * communicatorFileCheck under the same uuid. A null path sends nothing.
     */
    private void fileCheck(String uuid,String communicatorID, URL path, List<String> enabledOperations) {
        if(path != null){
                if (CommunicatorCollector.getCommunicatorCollector().containsGeneralCommunicator(communicatorID)) {
                    Communicator communicator = CommunicatorCollector.getCommunicatorCollector().getGeneralCommunicator(communicatorID);
                    
                    communicator.sendFileCheck(uuid, path.getPath(), enabledOperations);
                }
                else {
                    ProblemReply problemReply = new ProblemReply("invalid communicator id", communicatorID, "");
                    communicatorProblemReply(null, uuid, problemReply);
                }
        }
    }
    
  
    private void makeConnection(String uuid,String webClientID, String address, Integer portNumber, String userName, String password) {
        // Connection results for this login arrive in communicatorConnectionStatus under uuid; the
        // communicator's name carries user, address and port.
        Communicator communicator = communicatorFactory.createCommunicator(uuid,webClientID,address, portNumber, userName, password);
        communicator.setName("Communicator "+userName+"@"+address+":"+portNumber);
        communicator.start();
    }
    
    private void pingConnection(String uuid, String address, Integer portNumber) {
        // Used both for ping and for connect requests without credentials; this variant gets no
        // web client ID and no name.
        Communicator communicator = communicatorFactory.createCommunicator(uuid,address, portNumber);
        communicator.start();
    }
   
    private void makeConnection(String uuid,String webClientID, String address, Integer portNumber, EncryptedCertificate encryptedCertificate) {
        // Certificate login follows the same flow as the password variant, with the certificate in
        // place of the username in the name.
        Communicator communicator = communicatorFactory.createCommunicator(uuid,webClientID, address, portNumber, encryptedCertificate);
        communicator.setName("Communicator (certificate)@"+address+":"+portNumber);
        communicator.start();
    }
    
    /**
     * registerMessage
     * keeps track of all the message needing a response
     * @param message
     * @return the uuid the message was registered under, or null if message is null
     */
    private String registerMessage(Message message){
        if(message != null){
           // A random UUID gives every request its own key, so two identical messages still get
           // separate entries.
           String uuid = UUID.randomUUID().toString();
           pendingRequest.put(uuid, message);
           return uuid;
           
        }
        else{
            return null;
        }
    }
      /*******
     * 
     * Functions to handle Communicator callbacks
     */
    
    @Override
    public void communicatorMessageTransfer(Communicator communicator, Message message,String username){
        String communicatorID = communicator.getID();
       
        // Rewrites the sender to NetworkManager@ID&sender before rebroadcasting, so
        // NetworkSourceStruct can later split it back into the communicator and the remote
        // manager. For example, ID c1 and sender CommandManager give
        // NetworkManager@c1&CommandManager. A null sender makes generateNetworkSource return null,
        // and the from becomes null.
        message.setFrom(NetworkSourceStruct.generateNetworkSource(communicatorID,message.getFrom()));
        message.setUsername(username);
        broadcastMessage(message);
    }
    
    
    @Override
    public void communicatorFileCheck(Communicator communicator,String uuid, FileCheck fileCheck){
 
        // Only a registered request gets a reply, and the entry is then removed, so a second check
        // result with the same uuid is dropped.
        if (pendingRequest.containsKey(uuid)) {
            Message orginalMessage = pendingRequest.get(uuid);
            Map<MessageKeys,Object> attachment = new HashMap<MessageKeys,Object>();
            attachment.put(MessageKeys.OriginalMessage, orginalMessage);
            attachment.put(MessageKeys.FileCheck,fileCheck);
            attachment.put(MessageKeys.CommunicatorID, communicator.getID());
            Message replyMessage = createMessage(orginalMessage.getFrom(), "fileCheck", attachment);
            broadcastMessage(replyMessage);
            pendingRequest.remove(uuid);
        }
        
    }
    
    @Override
    public void communicatorProblemReply(Communicator communicator,String uuid, ProblemReply problemReply) {
        // This callback also comes from within this class with a null communicator for an unknown
        // ID, in which case the CommunicatorID entry is left out. The entry is removed after the
        // single failure reply.
        if (pendingRequest.containsKey(uuid)) {
            Message orginalMessage = pendingRequest.get(uuid);
            Map<MessageKeys,Object> attachment = new HashMap<MessageKeys,Object>();
            attachment.put(MessageKeys.OriginalMessage, orginalMessage);
            attachment.put(MessageKeys.ProblemReply,problemReply);
            if(communicator != null)
                attachment.put(MessageKeys.CommunicatorID, communicator.getID());
            Message replyMessage = createMessage(orginalMessage.getFrom(), "networkOperationFailed", attachment);
            broadcastMessage(replyMessage);
            pendingRequest.remove(uuid);
        }
    }
    
    @Override
    public void communicatorFileTransferProgress(String uuid, FileTransferProgress fileTransferProgress){
        // the request stays registered so that further progress updates can be reported
        if (pendingRequest.containsKey(uuid)) {
            Message orginalMessage = pendingRequest.get(uuid);
            Map<MessageKeys,Object> attachment = new HashMap<MessageKeys,Object>();
            attachment.put(MessageKeys.OriginalMessage, orginalMessage);
            attachment.put(MessageKeys.FileTransferProgress,fileTransferProgress);
            Message replyMessage = createMessage(orginalMessage.getFrom(), "fileTransferProgress", attachment);
            broadcastMessage(replyMessage);
        }
        
    }
    
    @Override
    public void pipelineServerDeath(PipelineServer pipelineServer,String uuid) {
        // Replies serverDeath with the port, then removes both the request and the server entry,
        // so stopServer and listServers no longer see the server.
        if (pendingRequest.containsKey(uuid)) {
            Message orginalMessage = pendingRequest.get(uuid);
            Map<MessageKeys,Object> attachment = new HashMap<MessageKeys,Object>();
            attachment.put(MessageKeys.OriginalMessage, orginalMessage);
            attachment.put(MessageKeys.Port,pipelineServer.getPort());
            Message replyMessage = createMessage(orginalMessage.getFrom(), "serverDeath", attachment);
            broadcastMessage(replyMessage);
            pendingRequest.remove(uuid);
        }
        if(servers.containsKey(pipelineServer.getPort()))
            servers.remove(pipelineServer.getPort());
        
    }
    @Override
    public void pipelineServerBirth(PipelineServer pipelineServer, String uuid){
        // The request stays registered, so the later death callback with the same uuid still
        // reaches the requester. From here on the server is visible to stopServer and listServers;
        // a second server on the same port replaces the first in the map.
        if (pendingRequest.containsKey(uuid)) {
            Message orginalMessage = pendingRequest.get(uuid);
            Map<MessageKeys,Object> attachment = new HashMap<MessageKeys,Object>();
            attachment.put(MessageKeys.OriginalMessage, orginalMessage);
            attachment.put(MessageKeys.Port,pipelineServer.getPort());
            Message replyMessage = createMessage(orginalMessage.getFrom(), "serverBirth", attachment);
            broadcastMessage(replyMessage);
        }
        servers.put(pipelineServer.getPort(),pipelineServer);
    }
    
    @Override
    public void communicatorConnectionStatus(Communicator communicator, String uuid, ConnectionStatus connectionStatus) {
        // Every status is forwarded while the request is pending. The terminal check compares
        // exact texts, so any other status leaves the entry registered and later changes of the
        // same connection still reach the requester.
        String currentStatus = connectionStatus.getCurrentStatus();
        communicator.getID();
        if (pendingRequest.containsKey(uuid)) {
            Message orginalMessage = pendingRequest.get(uuid);
            Map<MessageKeys,Object> attachment = new HashMap<MessageKeys,Object>();
            attachment.put(MessageKeys.OriginalMessage, orginalMessage);
            attachment.put(MessageKeys.ConnectionStatus,connectionStatus);
            Message replyMessage = createMessage(orginalMessage.getFrom(), "connectionStatus", attachment);
            broadcastMessage(replyMessage);
        }
       
        // terminal states: no further status updates are expected for this request
        if (currentStatus.equals("Not Connected") || currentStatus.equals("Authentication rejected") ||  currentStatus.equals("Handshake failed") || currentStatus.equals("Authentication failed")) {
            pendingRequest.remove(uuid);
        }
    }
    
    /**
     * Searches current connections for one whose remote IP or remote name equals address and whose
     * port and username also match. port and username must not be null, because equals is called
     * on them. The first match is answered with its ID and info; with no match the reply carries
     * an empty CommunicatorID and no CommunicatorInfo.
     */
    private void findConnection(String address, Integer port, String username, Message message) {
         
         List<CommunicatorInfo> communicatorInfoList = listConnections("",message.getWebClientID());
        for (CommunicatorInfo info : communicatorInfoList) {
            boolean addressMatch = info.getRemoteIP().equals(address) || info.getRemoteName().equals(address);
            boolean portMatch = port.equals(info.getRemotePort());
            boolean usernameMatch = username.equals(info.getUsername());
            if (addressMatch && portMatch && usernameMatch) { // Found the match
                Map<MessageKeys, Object> replyAttachment = new HashMap<>();
                replyAttachment.put(MessageKeys.CommunicatorID, info.getId());
                replyAttachment.put(MessageKeys.OriginalMessage, message);
                replyAttachment.put(MessageKeys.CommunicatorInfo, info);
                Message findID = createMessage(message.getFrom(), "findConnectionReply", replyAttachment);
                findID.setWebClientID(message.getWebClientID());
                broadcastMessage(findID);
                return;
            }
        }
        Map<MessageKeys, Object> replyAttachment = new HashMap<>();
        replyAttachment.put(MessageKeys.CommunicatorID, "");
        replyAttachment.put(MessageKeys.OriginalMessage,message);
        Message findID = createMessage(message.getFrom(), "findConnectionReply",replyAttachment);
        findID.setWebClientID(message.getWebClientID());
        broadcastMessage(findID);
    }

    /**
     * Sends the mkdir request and drops the pending entry straight away, since this method awaits
     * no reply. An unknown ID is answered with networkOperationFailed first.
     */
    private void mkdir(String uuid, String communicatorID, String path) {
        if (CommunicatorCollector.getCommunicatorCollector().containsGeneralCommunicator(communicatorID)) {
            Communicator communicator = CommunicatorCollector.getCommunicatorCollector().getGeneralCommunicator(communicatorID);
            communicator.send_mkdir(path);
        }
        else {
            ProblemReply problemReply = new ProblemReply("invalid communicator id", communicatorID, "");
            communicatorProblemReply(null, uuid, problemReply);
        }
        pendingRequest.remove(uuid); 
    }

    @Override
    public void communicatorMkdir(Communicator communicator, String path, String userName) {
        // Handles a remote side's mkdir by creating the local directory and any missing parents.
        // The boolean from mkdirs is ignored, so a failure is silent and nothing is sent back.
        File pathFile = new File(path);
        pathFile.mkdirs();
    }
    
    @Override
    public void communicatorDirListing(Communicator communicator, String uuid, DirListing dl) {
        // Unlike communicatorFileCheck, the request is not removed here, so further listings with
        // the same uuid are delivered too.
        if (pendingRequest.containsKey(uuid)) {
            Message orginalMessage = pendingRequest.get(uuid);
            Map<MessageKeys,Object> attachment = new HashMap<MessageKeys,Object>();
            attachment.put(MessageKeys.OriginalMessage, orginalMessage);
            attachment.put(MessageKeys.DirListing,dl);
            attachment.put(MessageKeys.CommunicatorID, communicator.getID());
            Message replyMessage = createMessage(orginalMessage.getFrom(), "dirListing", attachment);
            broadcastMessage(replyMessage);
        }
    }
}
