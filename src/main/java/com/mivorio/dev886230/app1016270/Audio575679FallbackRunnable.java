package com.mivorio.dev886230.app1016270;

final class Audio575679FallbackRunnable implements Runnable {
    final Audio575679 this$0;
	final AudioItem item;
	
    Audio575679FallbackRunnable(Audio575679 this$0, AudioItem item) {
        this.this$0 = this$0;
		this.item = item;
	}
    
    @Override
    public void run() {
		this$0.removeDialog(3);

		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoExtra = "";
		this$0.infoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoReady = true;

		this$0.showDialog(2);
    }
}
