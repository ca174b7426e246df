/*
 * Mutable upper bound on the number of payload bytes per chunk field, read by ChunkedPayload.
 */
package ru.calbeto.connection.packet;

public final class ChunkLimits {
   public static int maxChunkSize = 32767;
}
