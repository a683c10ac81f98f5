/*
 * Static front over one shared ConnectionPool: gets, returns and drops pooled connections per
 * DeviceCredentials, and cannot be instantiated.
 */
package br.com.pelretra.adapter.connection;

public class ConnectionFactory {

    private static ConnectionPool pool = new ConnectionPool();

    private ConnectionFactory() {
    }

    public static Connection getInstance(DeviceCredentials credentials) {
        return pool.getConexaoFrom(credentials);
    }

    public static void destroiPool(DeviceCredentials credentials) {
        pool.destroiPool(credentials);
    }

    public static void returnConnection(Connection c) {
        pool.retornarAoPool(c);
    }
}
