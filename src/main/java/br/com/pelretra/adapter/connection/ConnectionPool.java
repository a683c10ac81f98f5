package br.com.pelretra.adapter.connection;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ConnectionPool {

    /**
     * Connections opened per credentials when a pool is first built; also bounds the number of
     * polls when taking one.
     */
    private static final int NUMERO_CONEXOES = 4;
    /**
     * Static, so every ConnectionPool instance shares these queues. They are keyed by
     * DeviceCredentials equality, so a change in any credential field selects a different queue.
     */
    private static final Map<DeviceCredentials, BlockingQueue<Connection>> conexoesDisponiveis = new ConcurrentHashMap<>();
    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Builds the queue for unseen credentials by opening NUMERO_CONEXOES connections, and returns
     * false on the first failed connect, dropping the queue so the next call builds it again.
     */
    private synchronized static boolean inicializaPool(DeviceCredentials credentials)
            throws InterruptedException {
        if (!conexoesDisponiveis.containsKey(credentials)) {
            conexoesDisponiveis.put(credentials, new ArrayBlockingQueue<>(NUMERO_CONEXOES));
            for (int i = 1; i <= NUMERO_CONEXOES; i++) {
                Connection instance = constroiConexao(credentials);
                if (instance == null) {
                    conexoesDisponiveis.remove(credentials);
                    return false;
                } else {
                    BlockingQueue<Connection> conexoes = conexoesDisponiveis.get(credentials);
                    conexoes.put(instance);
                }
            }
        }
        return true;
    }

    private synchronized static Connection constroiConexao(DeviceCredentials credentials) {
        TelnetConnection connection = new TelnetConnection(credentials);
        if (connection.connect()) {
            return connection;
        } else {
            return null;
        }
    }

    /**
     * Returns null if the pool could not be built or no connection became free, and also on a
     * RuntimeException or interruption; only an interruption sets the interrupt flag again.
     */
    public Connection getConexaoFrom(DeviceCredentials credentials) {
        try {
            if (!inicializaPool(credentials)) {
                return null;
            }
            return pegaUmaConexaoDisponivel(credentials, 0);
        } catch (RuntimeException | InterruptedException e) {
            e.printStackTrace();
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }

    private Connection constroiConexaoComNovoEquipamento(DeviceCredentials credentials) {
        Connection conexao = constroiConexao(credentials);
        conexao.connect();
        return conexao;
    }

    /**
     * @return Retorna uma conexao disponivel do pool, ou uma nova, criada para
     *         esta thread quando ela e interrompida; null se nenhuma puder ser obtida.
     */
    private synchronized Connection pegaUmaConexaoDisponivel(DeviceCredentials credentials, int i) {
        Connection connection;
        try {
            // Waits up to 10 s per poll, and i counts the polls. With NUMERO_CONEXOES = 4, it
            // gives up after four empty polls, about 40 s.
            connection = conexoesDisponiveis.get(credentials).poll(10, TimeUnit.SECONDS);
            if (connection == null) {
                i++;
                if (i > NUMERO_CONEXOES - 1) {
                    return null;
                }
                return pegaUmaConexaoDisponivel(credentials, i);
            } else {
                Connection preparada = preparaConexao(connection, credentials);
                // A pooled connection that fails to reconnect is disconnected and closed, and the
                // caller gets null.
                if (preparada == null) {
                    try {
                        connection.disconnect();
                    } catch (Exception ignored) {
                    }
                    try {
                        connection.close();
                    } catch (Exception ignored) {
                    }
                }
                return preparada;
            }
        } catch (InterruptedException e) {
            log.error("Thread Id: " + Thread.currentThread().getId() + " - "
                    + "[OLT: " + credentials.getIdOlt() + " | IP: " + credentials.getIp()
                    + "] pegaUmaConexaoDisponivel\n\n", e);
            Thread.currentThread().interrupt();
            connection = constroiConexao(credentials);
            connection = preparaConexao(connection, credentials);
            return connection;
        }
    }

    /**
     * Copies the caller's idOlt and idDaAplicacao onto the pooled connection's credentials, then
     * reconnects, since queued connections are disconnected. Registering this pool makes close()
     * give the connection back.
     */
    private Connection preparaConexao(Connection connection, DeviceCredentials credentials) {
        connection.getCredentials().setIdOlt(credentials.getIdOlt());
        connection.getCredentials().setIdDaAplicacao(credentials.getIdDaAplicacao());
        if (!connection.connect()) {
            return null;
        }
        connection.avisarQuandoFinalizou(this);
        return connection;
    }

    /**
     * Only drops the queue from the map; connections still queued are not closed here.
     */
    public void destroiPool(DeviceCredentials credentials) {
        conexoesDisponiveis.remove(credentials);
    }

    /**
     * Disconnects the connection and then queues it, so queued connections are idle until taken
     * again. Nothing is queued once the pool was destroyed or while the queue is full.
     */
    public void retornarAoPool(Connection connection) {
        try {
            BlockingQueue<Connection> pool = conexoesDisponiveis.get(connection.getCredentials());
            if (pool == null) {
                return;
            }
            if (pool.size() >= NUMERO_CONEXOES) {
                return;
            }
            connection.disconnect();
            pool.put(connection);
        } catch (Exception e) {
            log.error("Thread Id: " + Thread.currentThread().getId() + " - "
                    + "[OLT: " + connection.getCredentials().getIdOlt() + " | IP: "
                    + connection.getCredentials().getIp()
                    + "] retornarAoPool\n\n", e);
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }
}
