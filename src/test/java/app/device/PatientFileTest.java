/*
 * Checks the patient record format: SubjectInfo written as XML, encrypted with AesCipher, and read
 * back. The first test makes a full round trip through the cipher. The second covers name
 * normalisation, gender range, BMI with missing data and per-record GUIDs. The third shows that
 * unknown nested elements are skipped while later fields are still read.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PATINF.NPF: SubjectInfo XML, encrypted with AesCipher, as written to and read from the recorder. */
@RunWith(RobolectricTestRunner.class)
public class PatientFileTest {

    @Test
    public void patientFileRoundTrip() throws Exception {
        SubjectInfo patient = new SubjectInfo();
        patient.setFullName("Doe, John Paul");
        patient.setId("0203851234");
        patient.setGender(2);
        patient.setHeight(1.75);
        patient.setWeight(70);
        patient.setDateOfBirth(new GregorianCalendar(1985, Calendar.MARCH, 2));
        // The angle brackets and ampersand must be escaped by toXml and restored on reading.
        patient.setNotes("Snores <loudly> & often");

        // The ciphertext is pushed through US-ASCII bytes and back, so it has to be pure ASCII to
        // come out unchanged.
        String stored = new String(AesCipher.instance.encrypt(patient.toXml()).getBytes(StandardCharsets.US_ASCII), StandardCharsets.US_ASCII);
        assertFalse(stored.contains("Doe"));
        SubjectInfo read = new SubjectInfo(AesCipher.decrypt(stored));

        assertTrue(read.hasSameFields(patient));
        // A name stored as "Last, First Middle" reads back as "First Middle Last".
        assertEquals("John Paul Doe", read.getFullName());
        assertEquals(2, read.getGender());
        // BMI is weight over height squared: 70 / (1.75 × 1.75) = 70 / 3.0625 ≈ 22.857.
        assertEquals(70 / (1.75 * 1.75), read.getBmi(), 1e-9);
        assertEquals(Calendar.MARCH, read.getDateOfBirth().get(Calendar.MONTH));
        assertEquals("Snores <loudly> & often", read.getNotes());
    }

    @Test
    public void nameAndGenderRules() throws Exception {
        SubjectInfo patient = new SubjectInfo();
        patient.setFullName("John Paul Doe");
        // Parsed from patient's own XML, so it shares the GUID; the name in comma form still
        // compares equal.
        SubjectInfo other = new SubjectInfo(patient.toXml());
        other.setFullName("Doe, John Paul");
        assertTrue(other.hasSameFields(patient));
        // Repeated spaces collapse and the trailing space is dropped.
        patient.setFullName("John  Paul Doe ");
        assertEquals("John Paul Doe", patient.getFullName());
        patient.setFullName("Doe, John  Paul");
        assertEquals("John Paul Doe", patient.getFullName());
        patient.setFullName("Doe");
        assertEquals("Doe", patient.getFullName());
        // 7 is outside the accepted gender codes and reads back as 0, while getBmi gives -1 since
        // no height or weight was set.
        patient.setGender(7);
        assertEquals(0, patient.getGender());
        assertEquals(-1, patient.getBmi(), 0);
        // each new record gets its own GUID
        assertFalse(new SubjectInfo().hasSameFields(new SubjectInfo()));
        assertNull(new SubjectInfo().getDateOfBirth());
    }

    @Test
    public void readingSkipsNestedElements() throws Exception {
        // The Address element and its nested Street are skipped, and Notes after them is still
        // read.
        SubjectInfo read = new SubjectInfo("<SubjectInfo>\n  <Address>\n    <Street>Main</Street>\n  </Address>\n  <Notes>n</Notes>\n</SubjectInfo>");
        assertEquals("n", read.getNotes());
    }
}
