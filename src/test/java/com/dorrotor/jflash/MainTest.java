/*
 * Tests jflash end to end: each test builds an upgrade package in memory, writes it under tmp and
 * runs Main in a child JVM whose working directory is stubs. Each run gets a fresh device
 * directory, passed with the product name through FASTBOOT_DEVICE and FASTBOOT_PRODUCT, and a
 * flashed partition shows up there as a file partition.img. Packages nest: the inner map
 * (AMSS.zip, manifest, images) becomes update.zip, which the outer map pairs with its hex MD5 and
 * an optional flash.sh. Tests judge a run by its exit code, its merged output and the device
 * directory.
 */
package com.dorrotor.jflash;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs jflash as a user does: a java process on Main, started in stubs/ so that it
 * flashes through the stand-in fastboot, on upgrade packages made here from a few bytes each.
 */
class MainTest {

    /**
     * JVM arguments that pass jflash's heap check; refusesWithoutOneGigabyteHeap passes smaller
     * ones instead.
     */
    private static final List<String> GIG = List.of("-Xms1G", "-Xmx1G");

    /** The standard sequence: partition, then the file flashed onto it (the first ten are in AMSS.zip) */
    private static final String[] STANDARD = ("partition gpt_both0.bin sbl1 sbl1.mbn tz tz.mbn sec sec.dat "
            + "bluetooth BTFM.bin hyp hyp.mbn modem NON-HLOS.bin pmic pmic.mbn rpm rpm.mbn sdi sdi.mbn "
            + "aboot emmc_appsboot.mbn boot boot.img cache cache.img userdata userdata.img system system.img "
            + "persist persist.img recovery recovery.img").split(" ");

    /**
     * Flashes boot, modem and system in an order unlike STANDARD's, so output order proves the
     * script was followed; the comment and blank line must be tolerated.
     */
    private static final String SCRIPT = "OUTROOT=Android/\nAMSSROOT=AMSS/\n\n"
            + "# the boot image goes first\nfastboot flash boot $OUTROOT/boot.img\n"
            + "fastboot flash modem $AMSSROOT/NON-HLOS.bin\nfastboot flash system $OUTROOT/system.img\n"
            + "fastboot reboot\n";

    @TempDir
    Path tmp;

    /**
     * Reported by the child's fastboot; M2 is one of the two models in the manifest from inner,
     * and tests change it before calling jflash.
     */
    private String product = "M2";
    private Path device;
    /**
     * Counts runs; it numbers both device directories and package files, so several runs in one
     * test never share files.
     */
    private int runs;

    private record Run(int exit, String out) {}

    private Run jflash(List<String> jvm, String... args) throws Exception {
        // Set before the process starts, so assertFlashed and Files.exists(device) afterwards see
        // this run's directory.
        device = tmp.resolve("device" + runs++);
        // Uses the test's own java executable and classpath; java.io.tmpdir points into tmp so the
        // inbox and outbox check can find the child's working files.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Djava.io.tmpdir=" + tmp.resolve("tmp")));
        command.addAll(jvm);
        command.add(Main.class.getName());
        command.addAll(List.of(args));
        // Merging stderr means out holds every message, including fastboot's.
        ProcessBuilder pb = new ProcessBuilder(command).directory(new File("stubs")).redirectErrorStream(true);
        pb.environment().put("FASTBOOT_PRODUCT", product);
        pb.environment().put("FASTBOOT_DEVICE", device.toString());
        Process p = pb.start();
        // Reads the output to its end before waiting, so the child cannot block on a full pipe; a
        // run over 60 seconds fails with the output so far.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
        return new Run(p.exitValue(), out);
    }

    private static byte[] bytes(String name) {
        // Contents unique per file name, so assertFlashed can tell which file landed on which
        // partition.
        return ("bytes of " + name).getBytes();
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
            }
        }
        return b.toByteArray();
    }

    /** The inner zip: AMSS.zip, the manifest and the Android images */
    private static Map<String, byte[]> inner(String os) throws IOException {
        Map<String, byte[]> amss = new LinkedHashMap<>();
        Map<String, byte[]> inner = new LinkedHashMap<>();
        // Odd indices hold file names; i < 20 sends the first ten files to AMSS.zip, e.g. i=19 is
        // sdi.mbn, while i=21, emmc_appsboot.mbn, goes straight into the inner zip.
        for (int i = 1; i < STANDARD.length; i += 2) {
            (i < 20 ? amss : inner).put(STANDARD[i], bytes(STANDARD[i]));
        }
        inner.put("AMSS.zip", zip(amss));
        // The os tag names the OS section; ANDROID gives "Android Version: 9" in the output and
        // LINUX gives "Linux Version: 9".
        inner.put("manifest.xml", ("<Manifest><PackageVersion>7.1</PackageVersion>"
                + "<HW_Compatibility><Model>M1</Model></HW_Compatibility><HW_Compatibility><Model>M2</Model></HW_Compatibility>"
                + "<AMSS><Version>A3</Version></AMSS><" + os + "><Version>9</Version></" + os + "></Manifest>").getBytes());
        return inner;
    }

    /** The outer zip's entries: the inner zip, its MD5 and the script, if any */
    private static Map<String, byte[]> outer(Map<String, byte[]> inner, String script) throws Exception {
        byte[] zip = zip(inner);
        Map<String, byte[]> outer = new LinkedHashMap<>();
        outer.put("update.zip", zip);
        // Lowercase hex MD5 of the exact update.zip bytes, stored as update.txt.
        outer.put("update.txt", HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(zip)).getBytes());
        if (script != null) {
            outer.put("flash.sh", script.getBytes());
        }
        return outer;
    }

    private String write(Map<String, byte[]> outer) throws IOException {
        // write is called before jflash increments runs, so package n goes with device directory
        // n.
        Path pkg = tmp.resolve("package" + runs + ".zip");
        Files.write(pkg, zip(outer));
        return pkg.toString();
    }

    /**
     * Takes partition and file pairs; each partition.img must hold bytes(file), and the file count
     * rules out extra writes. Files.list throws if device was never created, so only runs that
     * flashed may call this.
     */
    private void assertFlashed(String... partitionAndFile) throws IOException {
        for (int i = 0; i < partitionAndFile.length; i += 2) {
            assertArrayEquals(bytes(partitionAndFile[i + 1]), Files.readAllBytes(device.resolve(partitionAndFile[i] + ".img")));
        }
        try (var written = Files.list(device)) {
            // For STANDARD's 34 strings this expects 17 files.
            assertEquals(partitionAndFile.length / 2, written.count());
        }
    }

    @Test
    void printsUsageWithoutArgument() throws Exception {
        Run run = jflash(GIG);
        assertEquals(0, run.exit());
        assertTrue(run.out().contains("Usage: java -jar -Xms1G -Xmx1G jflash.jar <path>"), run.out());
    }

    @Test
    void refusesWithoutOneGigabyteHeap() throws Exception {
        // Only the heap message is expected, so the package path need not exist.
        Run run = jflash(List.of("-Xms256M", "-Xmx256M"), "package.zip");
        assertEquals(1, run.exit());
        assertTrue(run.out().contains("Please call java with the arguments -Xms1G -Xmx1G"), run.out());
    }

    @Test
    void flashesWithThePackagesOwnScript() throws Exception {
        Run run = jflash(GIG, write(outer(inner("ANDROID"), SCRIPT)), "NoPrompt");
        assertEquals(0, run.exit(), run.out());
        assertTrue(run.out().contains("Package Version: 7.1\nHardware Model: M1\nHardware Model: M2\n"
                + "AMSS Version: A3\nAndroid Version: 9\n"), run.out());
        assertFlashed("boot", "boot.img", "modem", "NON-HLOS.bin", "system", "system.img");
        // Requiring boot > 0 also ensures "Writing 'boot'" was found at all, since indexOf gives
        // -1 when absent.
        int boot = run.out().indexOf("Writing 'boot'");
        int modem = run.out().indexOf("Writing 'modem'");
        int system = run.out().indexOf("Writing 'system'");
        assertTrue(0 < boot && boot < modem && modem < system && system < run.out().indexOf("Rebooting"), run.out());
        // A successful run must leave the child's inbox and outbox empty or absent.
        for (String box : new String[] {"inbox", "outbox"}) {
            String[] left = tmp.resolve("tmp").resolve(box).toFile().list();
            assertTrue(left == null || left.length == 0, box);
        }
    }

    @Test
    void flashesTheStandardSequenceFromAPasswordProtectedPackage() throws Exception {
        Path pkg = tmp.resolve("locked.zip");
        // zip4j creates the archive on the first addStream; every outer entry is added encrypted
        // with standard zip encryption and the password below.
        ZipFile locked = new ZipFile(pkg.toFile());
        for (Map.Entry<String, byte[]> e : outer(inner("LINUX"), null).entrySet()) {
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            parameters.setPassword("PLACEHOLDER");
            parameters.setFileNameInZip(e.getKey());
            parameters.setSourceExternalStream(true);
            locked.addStream(new ByteArrayInputStream(e.getValue()), parameters);
        }
        // With no flash.sh in this package, all 17 partitions of STANDARD are expected.
        Run run = jflash(GIG, pkg.toString(), "NoPrompt");
        assertEquals(0, run.exit(), run.out());
        assertTrue(run.out().contains("Linux Version: 9"), run.out());
        assertFlashed(STANDARD);
    }

    @Test
    void refusesPackagesThatAreMissingOrMalformed() throws Exception {
        Run missing = jflash(GIG, tmp.resolve("nowhere.zip").toString(), "NoPrompt");
        assertEquals(1, missing.exit());
        assertTrue(missing.out().contains("does not exist"), missing.out());

        Map<String, byte[]> corrupt = outer(inner("ANDROID"), SCRIPT);
        // Another 32-digit hex value replaces the digest, so the checksum comparison must fail.
        corrupt.put("update.txt", "0123456789abcdef0123456789abcdef".getBytes());
        Run md5 = jflash(GIG, write(corrupt), "NoPrompt");
        assertEquals(1, md5.exit());
        assertTrue(md5.out().contains("did not have the correct MD5 checksum"), md5.out());

        Map<String, byte[]> withoutAmss = inner("ANDROID");
        withoutAmss.remove("AMSS.zip");
        Run amss = jflash(GIG, write(outer(withoutAmss, SCRIPT)), "NoPrompt");
        // The test expects exit code 65 here and no device directory, so nothing was flashed.
        assertEquals(65, amss.exit(), amss.out());
        assertFalse(Files.exists(device));
    }

    @Test
    void refusesWhatCannotBeFlashed() throws Exception {
        // M3 is not among the manifest's models M1 and M2, so the model check refuses before any
        // flashing.
        product = "M3";
        Run model = jflash(GIG, write(outer(inner("ANDROID"), SCRIPT)), "NoPrompt");
        assertEquals(1, model.exit());
        assertTrue(model.out().contains("not intended for the connected device"), model.out());
        assertFalse(Files.exists(device));

        product = "M1";
        // dtbo.img is referenced but not packed; since no device directory appears, the missing
        // file is reported before the first flash.
        Run lacking = jflash(GIG, write(outer(inner("ANDROID"), SCRIPT + "fastboot flash dtbo $OUTROOT/dtbo.img\n")), "NoPrompt");
        assertEquals(1, lacking.exit());
        assertTrue(lacking.out().contains("'dtbo.img' Could not be found"), lacking.out());
        assertFalse(Files.exists(device));

        // boot.img is flashed before the second command fails, so the device directory holds just
        // boot.img.
        Run failing = jflash(GIG, write(outer(inner("ANDROID"), "fastboot flash boot $OUTROOT/boot.img\nfastboot erase cache\n")), "NoPrompt");
        assertEquals(1, failing.exit());
        assertTrue(failing.out().contains("unknown command 'erase cache'"), failing.out());
        assertTrue(failing.out().contains("finished with exit code 1"), failing.out());
        assertFlashed("boot", "boot.img");
    }
}
