// Stand-in da OLT (um equipamento que não se tem aqui), só para a execução local: um servidor TCP
// em 127.0.0.1 que pede Username: e Password:, mostra o prompt "OLT# " e atende vários clientes.
// "show onu" lista ONUs geradas, paginadas atrás de "--More--" (qualquer tecla segue);
// "show onu <porta>" mostra uma ONU; "reboot onu <porta>" responde que reiniciou; o resto dá erro.
// Uso: java -cp <classpath> stubs/OltFalsa.java <porta>

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class OltFalsa {

    private static final int QUANTIDADE_ONUS = 12;
    private static final int LINHAS_POR_PAGINA = 5;
    private static final String PROMPT = "\r\nOLT# ";

    public static void main(String[] args) throws Exception {
        ServerSocket servidor = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("[olt] ouvindo em 127.0.0.1:" + args[0]);
        while (true) {
            Socket cliente = servidor.accept();
            new Thread(() -> atender(cliente)).start();
        }
    }

    private static String onu(int i) {
        return String.format("1/1/%d   ABCD%04d   %s", i, i, i % 3 == 0 ? "offline" : "online");
    }

    private static void atender(Socket cliente) {
        try (cliente;
             BufferedReader entrada = new BufferedReader(new InputStreamReader(cliente.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter saida = new PrintWriter(cliente.getOutputStream(), true, StandardCharsets.UTF_8)) {

            saida.print("Username:");
            saida.flush();
            String usuario = entrada.readLine();
            saida.print("Password:");
            saida.flush();
            entrada.readLine();
            System.out.println("[olt] sessão aberta por " + usuario);
            saida.print(PROMPT);
            saida.flush();

            String linha;
            while ((linha = entrada.readLine()) != null) {
                String comando = linha.trim();
                System.out.println("[olt] comando: " + comando);
                if (comando.equals("show onu")) {
                    saida.print("\r\nPORTA   SERIAL     ESTADO");
                    for (int i = 1; i <= QUANTIDADE_ONUS; i++) {
                        if (i > 1 && (i - 1) % LINHAS_POR_PAGINA == 0) {
                            saida.print("\r\n--More--");
                            saida.flush();
                            entrada.read();
                            saida.print(" \u001B[74D\u001B[K");
                        }
                        saida.print("\r\n" + onu(i));
                    }
                } else if (comando.startsWith("show onu 1/1/")) {
                    saida.print("\r\n" + onu(Integer.parseInt(comando.substring(13))));
                } else if (comando.startsWith("reboot onu ")) {
                    saida.print("\r\nONU " + comando.substring(11) + " reiniciada");
                } else if (!comando.isEmpty()) {
                    saida.print("\r\n% Comando desconhecido: " + comando);
                }
                saida.print(PROMPT);
                saida.flush();
            }
        } catch (Exception e) {
            System.out.println("[olt] sessão encerrada: " + e.getMessage());
        }
    }
}
