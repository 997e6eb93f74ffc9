package uty;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * Cookie store of the session: the one that httpclient ships.
 */
public class Cstore extends BasicCookieStore
    {
    }
