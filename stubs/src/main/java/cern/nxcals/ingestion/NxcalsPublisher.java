package cern.nxcals.ingestion;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for NXCALS ingestion, which cannot run here: appends each published record as one line to a file.
 */
@Component
public class NxcalsPublisher {
    private final Path file;

    public NxcalsPublisher(@Value("${nxcals.publisher.file:target/nxcals-published.txt}") Path file) {
        this.file = file;
    }

    public synchronized void publish(Collection<?> records) {
        try {
            Files.write(file, records.stream().map(String::valueOf).collect(Collectors.toList()),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
