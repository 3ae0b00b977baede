package net.mivorio.dev341420.app419979;

final class Audio321988$17 implements TrackInfoListener {
   final Audio321988 activity;
   final AudioItem item;

   Audio321988$17(Audio321988 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed and the task is stopped before the fields are filled.
      this.activity.removeDialog(3);
      Audio321988.stopTrackInfoTask(this.activity);
      this.activity.infoTitle = this.item.title;
      // A null info still shows the dialog, with empty strings rather than nulls for artist, album
      // and genre.
      if(info != null) {
         this.activity.infoArtist = info.artist;
         this.activity.infoAlbum = info.album;
         this.activity.infoGenre = info.genre;
      } else {
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
         this.activity.infoGenre = "";
      }

      this.activity.infoComment = "";
      this.activity.infoLocation = this.item.location;
      // updateTrackInfo runs before showDialog(2), so the dialog opens with the new values.
      Audio321988.updateTrackInfo(this.activity);
      this.activity.showingTrackInfo = true;
      Audio321988.updateControls(this.activity);
      this.activity.showDialog(2);
   }
}
