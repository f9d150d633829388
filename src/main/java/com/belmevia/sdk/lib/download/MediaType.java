package com.belmevia.sdk.lib.download;

import com.belmevia.sdk.pub.core.SCDownloadType;
import com.belmevia.sdk.thirdparty.amazon.AwsBucket;

public enum MediaType {

    Image(SCDownloadType.Image, "image", 1, true, true, true),
    Video(SCDownloadType.Video, "video", 2, true, true, false),
    Audio(SCDownloadType.Audio, "audio", 3, false, true, false),
    Location(SCDownloadType.None, "loc", 4, false, false, false),
    VCard(SCDownloadType.File, "vcard", 5, false, true, true),
    Friend(SCDownloadType.Image, "friend", 6, false, false, false),
    /**
     * The only constant with its own size, 36 by 36; every other constant takes the 90 by 120
     * default from the six-argument constructor.
     */
    UserImage(SCDownloadType.Image, "userimage", 7, true, true, true, 36, 36),
    File(SCDownloadType.File, "file", 8, false, true, false);
    
    
    /**
     * Filled lazily from values() so fromUrl does not clone the array on every call; if two
     * threads fill it at once, each stores an equal array.
     */
    private static MediaType[] valuesCache = null;
    
    private final int code;
    private final String typeName;
    private final String urlPrefix;
    private final boolean inlineable;
    private final boolean downloadable;
    private final boolean cacheable;
    private final SCDownloadType downloadType;
    private final int width;
    private final int height;
    
    MediaType(SCDownloadType type, String typeName, int code, boolean inlineable, boolean downloadable, boolean cacheable) {
        this(type, typeName, code, inlineable, downloadable, cacheable, 90, 120);
    }
    
    MediaType(SCDownloadType type, String typeName, int code, boolean inlineable, boolean downloadable, boolean cacheable, int width, int height) {
        this.typeName = typeName;
        this.code = code;
        this.urlPrefix = typeName + "://";
        this.inlineable = inlineable;
        this.downloadable = downloadable;
        this.downloadType = type;
        this.cacheable = cacheable;
        this.width = width;
        this.height = height;
        
    }
    
    public final int getCode() {
        return code;
    }
    
    public final String getUrlPrefix() {
        return this.urlPrefix;
    }
    
    public final boolean isInlineable() {
        return inlineable;
    }
    
    public final boolean isDownloadable() {
        return downloadable;
    }
    
    /**
     * Uses the same flag as isInlineable, so Image, Video and UserImage, the inlineable types, are
     * the ones treated as having a thumbnail.
     */
    public final boolean hasThumb() {
        return inlineable;
    }
    
    public final SCDownloadType getDownloadType() {
        return this.downloadType;
    }
    
    public final int getWidth() {
        return width;
    }
    
    public final int getHeight() {
        return height;
    }
    
    public static MediaType fromUrl(String url){
        if(url == null){
            return null;
        }
        if(valuesCache == null) {
            valuesCache = values();
        }
        for(MediaType type : valuesCache){
            if(url.startsWith(type.urlPrefix)){
                return type;
            }
        }
        
        return null;
    }
    
    public static MediaType fromBucket(AwsBucket bucket) {
        MediaType result = null;
        if(bucket == null){
            return result;
        }
        // Any bucket without a case here leaves the result null, and Location and Friend are never
        // returned from this method.
        switch(bucket) {
        case Image:
            result = Image;
            break;
        case UserImage:
            result = UserImage;
            break;
        case Video:
            result = Video;
            break;
        case Audio:
            result = Audio;
            break;
        case Vcard:
            result = VCard;
            break;
        case File:
            result = File;
            break;
        }
        return result;
    }
}
