/*
 * Downloads the file at the state's cronos URI into a directory taken from Spring configuration,
 * replacing any file with the same name. It then writes the saved path and size to the state's
 * debugger and to the log. The file name is the last segment of the URL path.
 */
package br.com.pelretra.adapter.cronos;

import br.com.pelretra.adapter.EstadoProcessador;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Baixa o firmware da ordem FIRMWARE para a pasta spring.application.firmware.diretorio.
 */
@Service
public class CronosService {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private Environment env;

    public void obterCronosPorUri(EstadoProcessador estado) throws IOException {

        URL url = new URL(estado.getCronosUri());
        String caminho = url.getPath();
        // Takes the text after the last slash, so /fw/olt-teste.bin gives olt-teste.bin.
        String nome = caminho.substring(caminho.lastIndexOf('/') + 1);

        Path diretorio = Paths.get(env.getProperty("spring.application.firmware.diretorio"));
        // Creates the directory and any missing parents, and does nothing when it already exists.
        Files.createDirectories(diretorio);
        Path arquivo = diretorio.resolve(nome);

        // A failed request or copy throws IOException to the caller before the debugger is
        // written; the test expects the URL to appear in the published error.
        try (InputStream entrada = url.openStream()) {
            Files.copy(entrada, arquivo, StandardCopyOption.REPLACE_EXISTING);
        }

        // The size is read back from disk, so the test's file shows as (1800 bytes).
        estado.getDebugger().append("Firmware salvo: ").append(arquivo.toAbsolutePath())
            .append(" (").append(Files.size(arquivo)).append(" bytes)\n");

        log.info("Firmware salvo: " + arquivo.toAbsolutePath());
    }
}
