package net.mivorio.dev341420.app419979;

final class Audio321988$16 implements StreamInfoDialog.FileDialogListener {
   final Audio321988 activity;
   final AudioItem item;

   Audio321988$16(Audio321988 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onDialogResult(String text, int button) {
      switch(button) {
      // -3 and -1 are DialogInterface.BUTTON_NEUTRAL and BUTTON_POSITIVE. Only those two store the
      // text; any other button leaves dialogText as it was.
      case -3:
      case -1:
         this.activity.dialogText = text;
         return;
      default:
      }
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      Audio321988.handleStreamInfo(this.activity, this.item, info);
   }
}
