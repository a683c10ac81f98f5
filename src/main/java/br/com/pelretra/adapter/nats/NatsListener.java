/*
 * Listens on NATS for orders addressed to this application's id and passes each JSON body to
 * ProcessadorOrdens. run() waits until SecurityId yields an id, opens one connection and starts
 * five threads, each blocking on one subject suffixed with "." and that id. It then joins all five
 * and reconnects once every one has returned. The scheduled check compares the live id with lastId
 * and sets flag2exit when it changes, so the threads return and run() subscribes again under the
 * new id. flag2exit, idAplicacao and lastId are shared between these threads.
 */
package br.com.pelretra.adapter.nats;

import br.com.pelretra.adapter.ProcessadorOrdens;
import br.com.pelretra.adapter.comunicacao.BlocoDeProcessamento;
import br.com.pelretra.adapter.seguranca.SecurityId;
import br.com.pelretra.adapter.websocket.WebSocketClient;

import com.google.gson.Gson;

import io.nats.client.AuthHandler;
import io.nats.client.Connection;
import io.nats.client.Message;
import io.nats.client.Nats;
import io.nats.client.Options;
import io.nats.client.Subscription;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class NatsListener implements CommandLineRunner {

  protected final Logger log = LoggerFactory.getLogger(this.getClass());

  // Inject the config values
  @Autowired
  private Environment env;

  /**
   * Boxed and null until run() first sets it to false; each subscriber thread reads it after every
   * wait, and the scheduled check sets it.
   */
  private volatile Boolean flag2exit;

  /**
   * Written by all five subscriber threads, so it holds the id from whichever header was read
   * last; a message without that header is matched against the previous value.
   */
  private String idAplicacao;
  /**
   * The id the current subscriptions were built with; the scheduled check compares the live id
   * against it.
   */
  private String lastId;

  @Autowired
  private WebSocketClient socket;

  @Autowired
  private SecurityId security;

  @Autowired
  private ProcessadorOrdens processadorOrdens;

  @Autowired
  private NatsClient natsClient;

  private Options options;

  /**
   * Blocks on one subject until the exit flag is seen or an exception leaves the subscription
   * inactive. A message with another application's id, or one that fails, is skipped. Returning
   * ends that subscriber thread.
   */
  private void subjectTreatment(Connection nc, String subject) {
    ExecutorService executorPool = natsClient.getExecutorPool();
    Subscription sub = nc.subscribe(subject);

    mensagens:
    while (true) {
      try {
        // Waits up to one minute; a null result means no message arrived and the loop goes round
        // again, so the exit flag is noticed within about a minute.
        Message msg = sub.nextMessage(Duration.ofMinutes(1));
        if (flag2exit) {
          return;
        }
        // Messages without headers are ignored, even on a matching subject.
        if (msg != null && msg.hasHeaders()) {
          System.out.println("Listener Headers:");
          for (String key: msg.getHeaders().keySet()) {
            if (key.equalsIgnoreCase("idDaAplicacao")) {
              idAplicacao = msg.getHeaders().get(key).get(0);
              System.out.printf("    %s: %s\n", key, idAplicacao);

              // A message carrying another application's id is skipped, and the next one is read.
              if (!idAplicacao.contentEquals(security.conseguirIdDaAplicacao())) {
                //check if the current ID is the same from this aplication
                continue mensagens;
              }

            }
          }
          System.out.printf("  Subject: %s\n", msg.getSubject());

          // Example: with id "abc", a message on "incloud.v1.sig.pub.v1.write.abc" goes to
          // processa; the olts subject goes to checkOltList instead, which takes no executor pool.
          if(msg.getSubject().contentEquals(NatsSubjects.SUBJECT_WRITE + "." + idAplicacao)) {
            // Avalia a operação buscada
            processadorOrdens.processa(new Gson().fromJson(new String(msg.getData(), StandardCharsets.UTF_8), BlocoDeProcessamento.class), executorPool);
          } else if (msg.getSubject().contentEquals(NatsSubjects.SUBJECT_READ + "." + idAplicacao)) {
            // Avalia a operação buscada
            processadorOrdens.processa(new Gson().fromJson(new String(msg.getData(), StandardCharsets.UTF_8), BlocoDeProcessamento.class), executorPool);
          } else if (msg.getSubject().contentEquals(NatsSubjects.SUBJECT_READ_INIT + "." + idAplicacao)) {
            processadorOrdens.processa(new Gson().fromJson(new String(msg.getData(), StandardCharsets.UTF_8), BlocoDeProcessamento.class), executorPool);
          } else if (msg.getSubject().contentEquals(NatsSubjects.SUBJECT_OLT_ACTIVE + "." + idAplicacao)) {
            processadorOrdens.checkOltList(new Gson().fromJson(new String(msg.getData(), StandardCharsets.UTF_8), BlocoDeProcessamento.class));
          } else if (msg.getSubject().contentEquals(NatsSubjects.SUBJECT_READ_LONG_TIME_PUB + "." + idAplicacao)) {
            processadorOrdens.processa(new Gson().fromJson(new String(msg.getData(), StandardCharsets.UTF_8), BlocoDeProcessamento.class), executorPool);
          } 
        }
      } catch (Exception exp) {
        // A message that fails, such as a body that is not valid JSON, is dropped and the next one
        // is read. Only an inactive subscription ends this thread; run() reconnects only after all
        // five threads have ended.
        exp.printStackTrace();
        if (sub.isActive()) {
          continue;
        }
        System.out.println("Exception from running connection, creating a new one.");
        System.out.println("Reconnecting...");
        System.out.println();
        return;
      }
    }
  }

  /**
   * Entry point
   */
  public void run(String... args) {
    long restarts = 0;


    try {
      AuthHandler auth = Nats.staticCredentials(env.getProperty("my.nats.cred.jwt").toCharArray(), env.getProperty("my.nats.cred.nkey").toCharArray());

      // Both branches build the same options; no active profile takes the second.
      if ("local".equals(env.getProperty("spring.profiles.active"))) {
        options = new Options.Builder().server(env.getProperty("my.nats.spring.server")).authHandler(auth).build();
      } else {
        options = new Options.Builder().server(env.getProperty("my.nats.spring.server")).authHandler(auth).build();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The loop has no exit, so run() never returns normally and keeps the thread that called it.
    while (true) {
      try {
        //wait for id (generate by system
        String id = security.conseguirIdDaAplicacao();
        // Polls once a second until an id exists; no connection is opened before then.
        if ((id == null) || (id.isEmpty())) {
          TimeUnit.SECONDS.sleep(1);
          //esperar gerar ou pegar os Id
          continue;
        }
        // Cleared before the threads start, otherwise a true left by the previous id change would
        // make each new thread return after its first wait.
        flag2exit = false;

        lastId = id;

        // restarts only counts completed connection cycles for this log line.
        log.debug("#####LISTENER NEW CONNECTION(" + restarts + ")######");
        Connection nc = Nats.connect(options);


        Thread writeThread = new Thread(() -> subjectTreatment(nc, NatsSubjects.SUBJECT_WRITE + "." + id));
        Thread readThread = new Thread(() -> subjectTreatment(nc, NatsSubjects.SUBJECT_READ + "." + id));
        Thread readInitThread = new Thread(() -> subjectTreatment(nc, NatsSubjects.SUBJECT_READ_INIT + "." + id));
        Thread oltActiveThread = new Thread(() -> subjectTreatment(nc, NatsSubjects.SUBJECT_OLT_ACTIVE + "." + id));
        Thread readLongTimeThread = new Thread(() -> subjectTreatment(nc, NatsSubjects.SUBJECT_READ_LONG_TIME_PUB + "." + id));

        readThread.start();
        writeThread.start();
        readInitThread.start();
        oltActiveThread.start();
        readLongTimeThread.start();


        // Blocks until every subscriber has returned, whether through the exit flag or an inactive
        // subscription; only then is the connection closed and a new one opened.
        readThread.join();
        writeThread.join();
        readInitThread.join();
        oltActiveThread.join();
        readLongTimeThread.join();
        log.debug("#####LISTENER STOP######");
        nc.close();
        ++restarts;
      } catch (Exception exp) {
        // A failed connect or an interrupted join is printed and the loop starts over at once,
        // with no pause.
        exp.printStackTrace();
      }

    }

  }

  /**
   * Runs 60000 ms after the previous run ends; connectWebSocketSendID is called when the id is
   * empty, when it differs from lastId, or when anything here throws.
   */
  @Scheduled(fixedDelay= 60000)
  public void checkIdDaAplicacao() {
    try {
      String id = security.conseguirIdDaAplicacao();

      if ((id == null) || (id.isEmpty())) {
        socket.connectWebSocketSendID();
      }

      if (!id.contentEquals(lastId)) {
        socket.connectWebSocketSendID();
        // Subscriber threads see this only when their current wait ends, so the switch to the new
        // id can take up to a minute.
        flag2exit = true;
      }

    } catch (Exception e) {
      socket.connectWebSocketSendID();
      e.printStackTrace();
    }
  }

}
