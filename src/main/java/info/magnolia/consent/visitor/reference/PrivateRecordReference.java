package info.magnolia.consent.visitor.reference;

import info.magnolia.consent.visitor.consent.Consent;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipOutputStream;

public interface PrivateRecordReference {
    void toOutputStream(ReferencesOutputStream outputStream) throws IOException;

    Map<String, Consent.ConsentStatus> update(Consent consent);

    Map<String, Consent.ConsentStatus> delete();

    String getLocation();

    class ReferencesOutputStream extends ZipOutputStream {
        public ReferencesOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void close() {
            // keep the stream open, client of this is responsible of it
        }

        @Override
        public void finish() {
            // keep the stream open, client of this is responsible of it
        }

        /**
         * close() alone would call the overridden no-op finish, so the real finish runs first,
         * after closing any open entry.
         */
        public void closeStream() throws IOException {
            super.closeEntry();
            super.finish();
            super.close();
        }
    }
}
