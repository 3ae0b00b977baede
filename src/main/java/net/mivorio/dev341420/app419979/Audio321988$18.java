package net.mivorio.dev341420.app419979;

final class Audio321988$18 implements Runnable {
   final Audio321988 activity;
   final AudioItem item;

   Audio321988$18(Audio321988 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Shows the same dialog as the track info listener with null info. Here updateControls runs
      // before showingTrackInfo is set to true.
      this.activity.removeDialog(3);
      Audio321988.stopTrackInfoTask(this.activity);
      Audio321988.updateControls(this.activity);
      this.activity.infoTitle = this.item.title;
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
      this.activity.infoComment = "";
      this.activity.infoLocation = this.item.location;
      Audio321988.updateTrackInfo(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
