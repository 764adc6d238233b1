package galdeto.asign.client.upload;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A specification to define a remote server and login credentials.
 */
public class ServerSpec {
    private String mHost;
    private int mPort;
    private String mProtocol;
    private String mUser;
    private String mPass;

    /**
     * The port is stored as 0, which getURLWithPort takes as no explicit port.
     */
    public ServerSpec(String protocol, String host, String user, String pass) {
        mProtocol = protocol;
        mHost = host;
        mUser = user;
        mPass = pass;
        mPort = 0;
    }
    
    public ServerSpec(String protocol, String host, int port, String user, String pass) {
        mProtocol = protocol;
        mHost = host;
        mUser = user;
        mPass = pass;
        mPort = port;
    }

    public String getHost() {
        return mHost;
    }

    public String getUserName() {
        return mUser;
    }

    public String getPassword() {
        return mPass;
    }

    public String getProtocol() {
        return mProtocol;
    }
    
    public int getPort() {
        return mPort;
    }

    /**
     * Host, user and password must all be non-null and non-empty. Protocol and port are not
     * checked.
     */
    public boolean validate() {
        if(mHost == null || mUser == null || mPass == null) {
            return false;
        }
        if(mHost.length() == 0) {
            return false;
        }
        if(mUser.length() == 0 || mPass.length() == 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Get an URL object with the provided protocol, host, and the specified path.
     *
     * @param path The resource path may be prefixed with slash / to make it an absolute path.
     * @return An URL object pointing to the resource at the path on the server.
     * @throws MalformedURLException Throws if the protocol or host is malformed.
     */
    public URL getURL(String path) throws MalformedURLException {
        // A null path throws NullPointerException on startsWith.
        String resource = path;
        
        if(!resource.startsWith("/")) {
            resource = "/" + resource;
        }
        
        // The port is left out here even when one was set.
        return new URL(mProtocol + "://" + mHost + resource);
    }
    
    /**
     * Get an URL object with the provided protocol, host, port, and the specified resource path.
     * The port is only added when it is greater than zero.
     *
     * @param path The resource path may be prefixed with slash / to make it an absolute path.
     * @return An URL object pointing to the resource at the path on the server.
     * @throws MalformedURLException Throws if the protocol or host is malformed.
     */
    public URL getURLWithPort(String path) throws MalformedURLException {
        String resource = path;
        
        if(!resource.startsWith("/")) {
            resource = "/" + resource;
        }
    
        if(mPort > 0) {
            return new URL(mProtocol + "://" + mHost + ":" + mPort + resource);
        } else {
            return new URL(mProtocol + "://" + mHost + resource);
        }
    }
}
