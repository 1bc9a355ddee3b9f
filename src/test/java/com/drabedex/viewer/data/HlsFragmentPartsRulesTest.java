/*
 * Tests HlsFragmentParts in two layers. readResponse checks one ranged reply against its part
 * index and a size bound, then returns the part's bytes and the total. download runs five part
 * fetches and joins their bytes into one array, reporting progress to a callback. When a fetch
 * fails or the stop supplier turns true, it runs the abort hooks of the other fetches. The fixture
 * is a 23-byte fragment split into fifths by integer division.
 */
package com.drabedex.viewer.data;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

import org.junit.Test;

/**
 * The split HLS fragment download that the member and guest players use: each reply must be
 * exactly its own part, the parts join in place, and one failure or a stop cancels the rest.
 */
public final class HlsFragmentPartsRulesTest {
    /**
     * 23 does not divide by 5, so the parts differ in length. Values 1 to 23 make any misplaced
     * byte visible.
     */
    private static final byte[] FRAGMENT = new byte[23];

    static {
        for (int i = 0; i < FRAGMENT.length; i++) FRAGMENT[i] = (byte) (i + 1);
    }

    /** A reply whose body's length the reader is not told, so only reading finds a wrong size. */
    private static Response reply(int code, String range, byte[] body) {
        // The Buffer body with length -1 leaves the body's size unknown, so a size mismatch shows
        // up only when the body is read.
        Response.Builder reply = new Response.Builder()
                .request(new Request.Builder().url("https://media.test/segment.ts").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("reply")
                .body(ResponseBody.create(new Buffer().write(body), null, -1));
        if (range != null) reply.header("Content-Range", range);
        return reply.build();
    }

    /** The server's 206 for one part of FRAGMENT. */
    private static Response part(int part) {
        // Part p covers bytes p*23/5 to (p+1)*23/5 − 1. That gives 0-3, 4-8, 9-12, 13-17 and
        // 18-22, so part 2 is the four bytes 9 to 12.
        int first = part * FRAGMENT.length / 5;
        int end = (part + 1) * FRAGMENT.length / 5;
        return reply(206, "bytes " + first + "-" + (end - 1) + "/" + FRAGMENT.length,
                Arrays.copyOfRange(FRAGMENT, first, end));
    }

    @Test
    public void aPartReplyMustBeA206OfExactlyThatPartsRangeAndLength() throws Exception {
        // A bound of 23, equal to the fragment's total, is accepted.
        HlsFragmentParts.Part received = HlsFragmentParts.readResponse(part(2), 2, 23);
        assertArrayEquals(Arrays.copyOfRange(FRAGMENT, 9, 13), received.bytes);
        assertEquals(23, received.total);

        byte[] body = Arrays.copyOfRange(FRAGMENT, 9, 13);
        // The refused replies, in order: a 200, a missing Content-Range, another part's range, the
        // wrong total, a body one byte long, a body one byte short, a repeated Content-Range
        // header, and a body of declared length 5 for a 4-byte range.
        List<Response> wrong = new ArrayList<>(List.of(
                reply(200, "bytes 9-12/23", body),
                reply(206, null, body),
                reply(206, "bytes 4-8/23", Arrays.copyOfRange(FRAGMENT, 4, 9)),
                reply(206, "bytes 9-12/24", body),
                reply(206, "bytes 9-12/23", Arrays.copyOf(body, 5)),
                reply(206, "bytes 9-12/23", Arrays.copyOf(body, 3)),
                reply(206, "bytes 9-12/23", body).newBuilder().addHeader("Content-Range", "bytes 9-12/23").build(),
                reply(206, "bytes 9-12/23", body).newBuilder()
                        .body(ResponseBody.create(Arrays.copyOf(body, 5), null)).build()));
        for (Response response : wrong) {
            assertThrows(response.toString(), IOException.class, () -> HlsFragmentParts.readResponse(response, 2, 23));
        }
        // A fragment larger than the caller's bound is refused before its body is read.
        assertThrows(IOException.class, () -> HlsFragmentParts.readResponse(part(2), 2, 22));
    }

    @Test
    public void fivePartsArrivingOutOfOrderJoinInPlace() throws Exception {
        List<Integer> completed = new ArrayList<>();
        byte[] whole = HlsFragmentParts.download(() -> false, (part, abort) -> {
            // Part p sleeps (4 − p) × 40 ms, so part 4 finishes first and part 0 last. The result
            // still equals FRAGMENT, so each part lands at its own offset.
            Thread.sleep((4 - part) * 40L);
            return HlsFragmentParts.readResponse(part(part), part, 1000);
        }, completed::add);
        assertArrayEquals(FRAGMENT, whole);
        // Parts finish in reverse, yet the callback receives 1 to 5 in order. It therefore gets
        // the count of finished parts, not a part index.
        assertEquals(List.of(1, 2, 3, 4, 5), completed);
    }

    @Test
    public void aFailedOrStoppedDownloadCancelsEveryOtherPart() throws Exception {
        IOException broken = new IOException("part 3 failed");
        // Parts 0, 1, 2 and 4 wait to be cancelled. Part 3 fails only after all four have
        // registered their abort hooks, so every hook exists when the failure happens.
        Waiting failing = new Waiting(4);
        Exception thrown = assertThrows(Exception.class, () -> HlsFragmentParts.download(() -> false,
                (part, abort) -> {
                    if (part != 3) return failing.untilCancelled(abort);
                    assertTrue(failing.registered.await(10, SECONDS));
                    throw broken;
                }, completed -> { }));
        // download rethrows the failing part's own exception, and all four waiting parts were
        // cancelled.
        assertSame(broken, thrown);
        assertEquals(0, failing.cancelled.getCount());

        Waiting stopping = new Waiting(5);
        // All five parts wait, and stop turns true once all five have registered. download must
        // then throw IOException and cancel every part.
        BooleanSupplier stopped = () -> stopping.registered.getCount() == 0;
        assertThrows(IOException.class, () -> HlsFragmentParts.download(stopped,
                (part, abort) -> stopping.untilCancelled(abort), completed -> { }));
        assertEquals(0, stopping.cancelled.getCount());
    }

    /** Parts that register their cancellation, then wait for it. */
    private static final class Waiting {
        /**
         * registered counts parts whose abort hook is installed, and cancelled counts hooks that
         * have run.
         */
        final CountDownLatch registered;
        final CountDownLatch cancelled;

        Waiting(int parts) {
            registered = new CountDownLatch(parts);
            cancelled = new CountDownLatch(parts);
        }

        HlsFragmentParts.Part untilCancelled(java.util.function.Consumer<Runnable> abort) throws Exception {
            // The hook is handed to abort before registered counts down. A test that sees all
            // parts registered therefore knows every hook is in place. The part then throws as a
            // cancelled fetch would, or fails the test after 10 s.
            CountDownLatch mine = new CountDownLatch(1);
            abort.accept(() -> {
                cancelled.countDown();
                mine.countDown();
            });
            registered.countDown();
            if (!mine.await(10, SECONDS)) throw new AssertionError("part never cancelled");
            throw new IOException("cancelled");
        }
    }
}
