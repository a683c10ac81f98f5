/*
 * Sends a JSON request on NATS to a subject suffixed with "." and the application id, with the
 * same id in an idDaAplicacao header, and logs how long the reply took. Options are built once
 * after injection and reused by every publish call. The connection is a try-with-resources
 * resource, so it closes when the method ends.
 */
package br.com.pelretra.adapter.nats;

import br.com.pelretra.adapter.ConnectionTimer;
import br.com.pelretra.adapter.seguranca.SecurityId;

import io.nats.client.AuthHandler;
import io.nats.client.Connection;
import io.nats.client.Message;
import io.nats.client.Nats;
import io.nats.client.Options;
import io.nats.client.impl.Headers;
import io.nats.client.impl.NatsMessage;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Opens a new connection for each publish and closes it after the reply, or when a step fails.
 */
@Component
public class NatsPublish {
  protected final Logger log = LoggerFactory.getLogger(this.getClass());

  // Inject the config values
  @Autowired
  private Environment env;

  @Autowired
  private SecurityId security;

  private Options options;

  private ConnectionTimer timer;

  /**
   * Monta as opções de conexão NATS a partir das credenciais configuradas
   */
  @PostConstruct
  public void postConstruct() {
    // If building fails, the error is only printed and options stays null.
    try {
      AuthHandler auth = Nats.staticCredentials(env.getProperty("my.nats.cred.jwt").toCharArray(), env.getProperty("my.nats.cred.nkey").toCharArray());
      if ("local".equals(env.getProperty("spring.profiles.active"))) {
        options = new Options.Builder().server(env.getProperty("my.nats.spring.server")).authHandler(auth).build();
      } else {
        options = new Options.Builder().server(env.getProperty("my.nats.spring.server")).authHandler(auth).build();
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void publish(String subject, String json) {
    System.out.println("Publish to " + subject);
    try (Connection nc = Nats.connect(options)) {

      Headers headers = new Headers();
      String idAplicacao = security.conseguirIdDaAplicacao();
      headers.add("idDaAplicacao", idAplicacao);

      // Timer para medir o tempo de execução da requisição
      long startTime = System.currentTimeMillis();

      Message reply = nc.request(NatsMessage.builder()
              .subject(subject + "." + idAplicacao)
              .headers(headers)
              .data(json, StandardCharsets.UTF_8)
              .build(), Duration.ofSeconds(5));

      // A null or empty reply, or a body that is exactly "false", triggers one more attempt with a
      // 30 s timeout instead of 5 s.
      if (reply == null || reply.getData().length == 0 || new String(reply.getData(), StandardCharsets.UTF_8).compareTo("false") == 0) {
        log.info("Retry to awser subject " + subject + "." + idAplicacao);
        reply = nc.request(NatsMessage.builder()
                .subject(subject + "." + idAplicacao)
                .headers(headers)
                .data(json, StandardCharsets.UTF_8)
                .build(), Duration.ofSeconds(30));

      }

      // publish returns void, so this log line is the only trace of a missing reply.
      if (reply == null || reply.getData().length == 0 ) {
        log.error("FAILED TO RETURN " + subject + "." + idAplicacao);
      }

      long endTime = System.currentTimeMillis();
      // Measured from before the first request, so it includes any retry; a first attempt that
      // waits 5000 ms and a retry answered in 200 ms give 5200 ms.
      long elapsedTime = endTime - startTime;
      // ANSI colour codes: yellow for 1000 to 4999 ms, red from 5000 ms, green below 1000 ms; each
      // message ends with the reset code.
      if (elapsedTime >= 1000 && elapsedTime < 5000L) {
        log.info("\u001B[33mA requisição foi concluída em " + elapsedTime + " milissegundos. Da rota " + subject + "." + idAplicacao + "\u001B[0m");
      } else if (elapsedTime >= 5000L) {
        log.info("\u001B[31mA requisição foi concluída em " + elapsedTime + " milissegundos. Da rota " + subject + "." + idAplicacao + "\u001B[0m");
      } else {
        log.info("\u001B[32mA requisição foi concluída em " + elapsedTime + " milissegundos. Da rota " + subject + "." + idAplicacao + "\u001B[0m");
      }

    } catch (Exception e) {
      // Exceptions such as a failed connect are printed to standard error and not rethrown.
      System.err.println(e);
    }
  }

}
