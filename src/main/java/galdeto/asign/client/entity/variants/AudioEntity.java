/*
 * Keeps audio metadata for an audio entity: sample rate, channel count, length, codec and a
 * thumbnail string. Each value is stored under a fixed key through the inherited getInt/putInt,
 * getLong/putLong and getString/putString accessors, so it lives in the entity's field store
 * rather than in Java fields.
 */
package galdeto.asign.client.entity.variants;

import galdeto.asign.client.entity.Entity;

/**
 * An {@link Entity} which can store audio.
 */
public class AudioEntity extends Entity {

    /**
     * These keys name the stored fields, so renaming one means values already saved under the old
     * key are no longer read back by the getters.
     */
    private static final String FIELD_SAMPLE_RATE = "samplerate";
    private static final String FIELD_CHANNELS = "channels";
    private static final String FIELD_LENGTH = "length";
    private static final String FIELD_CODEC = "codec";
    private static final String FIELD_THUMBNAIL = "thumbnail";

    public AudioEntity() {
        super();
    }

    public AudioEntity(long id, String createdByUser, long time) {
        super(id, createdByUser, time);
    }

    @Override
    public boolean readyForUpload() {
        System.out.println("TODO: AudioEntity readyForUpload method - always returns true for now!");
        return true;
    }

    @Override
    public Type getType() {
        return Type.AUDIO;
    }

    public int getSampleRate() {
        return getInt(FIELD_SAMPLE_RATE);
    }

    public void setSampleRate(int rate) {
        putInt(FIELD_SAMPLE_RATE, rate);
    }

    public int getChannels() {
        return getInt(FIELD_CHANNELS);
    }

    public void setChannels(int channels) {
        putInt(FIELD_CHANNELS, channels);
    }

    public long getLength() {
        return getLong(FIELD_LENGTH);
    }

    public void setLength(long length) {
        putLong(FIELD_LENGTH, length);
    }

    public String getCodec() {
        return getString(FIELD_CODEC);
    }

    public void setCodec(String codec) {
        putString(FIELD_CODEC, codec);
    }

    public String getThumbnail() { return getString(FIELD_THUMBNAIL); }

    /**
     * Writes the same key that getThumbnail reads, so the two methods form a pair despite their
     * different names.
     */
    public void setFieldThumbnail(String thumbnail) { putString(FIELD_THUMBNAIL, thumbnail); }

}
