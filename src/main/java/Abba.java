import ddf.minim.AudioInput;
import ddf.minim.AudioListener;
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.BeatDetect;
import ddf.minim.analysis.FFT;

import processing.core.PApplet;
import processing.core.PShape;

public class Abba extends PApplet {

  // Initialisations
  // taille du rayon
  int r = 100;
  // intervalle des rayons
  // il s agit de l'ecart entre le min et le max possible
  int dr = 7;
  float angle = 30;
  float inc = 0.0005f;

  Minim         minim;
  // pour jouer la musique aussi
  AudioPlayer   player;
  // pour l'analyse
  // source du stream -> in (bufferSize, sampleRate)
  AudioInput    in;
  FFT fft;
  FFT  fftLin;
  FFT  fftLog;
  BeatDetect beat;
  BeatDetect beatF;
  BeatListener bl;
  BeatListener bl2;


  //valeur standard
  int sampleRate = 44100;
  float volGauche = 0;
  float volDroit = 0;
  // variables de recherche du pic et de la frequence
  float[] max = new float[sampleRate/2];
  // attention à ne pas oublier fois 2 (Nyquist)
  float maximum;
  float frequency;


  // on commence forte
  float avg = 255;
  float valeur = 0;
  float minFreq = 0;
  float maxFreq = 15;
  // instantane
  boolean tempo = false;
  // sur un interval
  boolean range = false;

  String note;
  int n;
  int c;
  float hertz;
  float midi;
  int noteNumber;

  float kickSize;
  float snareSize;
  float hatSize;

  // nature du dernier beat detecte
  boolean hat;
  boolean kick;
  boolean snare;

  // evite le démarrage immédiat
  boolean premiere = false;


  public void settings() {
    size(1024, 768, P3D);
  }

  public void setup() {
    // l'espace multimedia
    minim = new Minim(this);
    // l'entree de la carte son
    in = minim.getLineIn(Minim.STEREO, 2048, sampleRate);
    // chargement du fichier
    player = minim.loadFile("Abba.mp3", 2048);
    fft = new FFT(in.mix.size(), sampleRate);

    fftLog = new FFT(in.bufferSize(), in.sampleRate());
    fftLog.logAverages(22, 3);
    // le detecteur de beat
    // on cherche sur une longeur d'analyse sur le signal d'entree
    beatF = new BeatDetect(in.bufferSize(), sampleRate);

    // delai minimal (en ms) entre deux beats detectes
    beatF.setSensitivity(100);

    hatSize = snareSize = kickSize = 64;
    // The constructor registers the listener on in, so detect also runs on every incoming buffer.
    bl = new BeatListener(beatF, in);
  }

  public void draw() {

    if (!premiere) {
      background(0);
      textSize(36);
      translate(width/2, height/2);
      fill(255, 180, 8);
      text("Gimme! Gimme! Gimme! (A Man After Midnight)", -410, 0);
      textSize(36);
      text("Abba - 1979", -130, 60);
      textSize(16);
      text("Marc Lemoine - 2018", 250, 350);
      println(premiere);
    }

    if (premiere) {
      // efface tout toute les 10 frames
      if (frameCount%10==0) {      
        // Alpha 30 only partly covers earlier frames, leaving trails.
        background(50, 30);
      }

      findNote();

      // Each pass overwrites tempo, so after the loop it reflects band 23 alone.
      for (int i = 0; i<24; i++) {

        // isOnset(i) : true si un onset a ete detecte dans la bande i
        // lors du dernier appel a detect()

        if (beatF.isOnset(i)) {
          tempo = true;
        } else {
          tempo = false;
        }
      }

      // isRange(i, j, k) : true si plus de k bandes entre i et j
      // montrent un onset lors du dernier appel a detect()

      if (beatF.isRange(15, 25, 1)) {
        range = true;  
      } else {
        range = false;
      }

      if (beatF.isSnare()) {
        spotLight(255, 0, 0, -70, 300, 100, 0, 0, -1, PI/2, 30);
        snare = true;
        hat = kick = false;
      }

      if (beatF.isKick()) {
        spotLight(255, 200, 255, 900, 500, 500, 0, 0, -1, PI/2, 100);
        kick = true;
        hat = snare = false;
      }

      // Checked last, and its else clears hat, so hat outranks snare and kick; if snare and kick
      // both fire, kick wins.
      if (beatF.isHat()) {
        hat = true;
        snare = kick = false;
        spotLight(0, 255, 255, 400, 600, 200, 0, 0, -1, PI/2, 50);
      } else {
        hat = false;
      }

      // The flags above come from the previous detect call, here or in the listener.
      // the listener runs detect on the audio thread: one call at a time on the shared detector
      synchronized (beatF) {
        beatF.detect(in.mix);
      }

      // niveaux gauche et droite
      volGauche = in.left.level();
      volDroit = in.right.level();

      // tous les objects sont dans le même referentiel,
      // oriente selon le dernier type de beat
      translate(width/2, height/2, frequency*0.4f);
      if (hat) {
        rotateY(angle+inc);
      } else if (snare) {
        rotateX(angle+inc);
      } else {
        rotateZ(angle-inc);
      }

      fill(255, 80);
      // avg still holds the last band of the previous frame, or 255 on the first one.
      ellipse(0 + avg*1000, 0 + avg*1500, 800*volGauche, frequency);
      // trace le contour
      noFill();

      // Converts time domain to frequency domain
      fftLog.forward(in.mix);

      // the ring is its own shape, so the lines, points and spheres drawn in the loop don't reset it
      PShape contour = createShape();
      contour.beginShape();
      contour.stroke(255, 100, frequency);
      contour.strokeWeight(1 + avg/2);

      for (int i = 0; i < fftLog.avgSize(); i++) {  
        r = (int) random(10, 200); // rayon du cercle
        dr = (int) random(10, 200);
        // valeur de la bande analysee
        avg = fftLog.getAvg(i);
        // to balance on the circle of 360 degrees 
        float deg = i *360/fftLog.avgSize();
        float x = r * cos(radians(deg)); // x- coordinates
        float y = r * sin(radians(deg)); // y-coordinates

        // avg is mapped from [-1, 1], so avg 0 lands on r and values above 1 extend past r+dr.
        float x2 = map(avg, -1, 1, r-dr, r+dr) * cos(radians(deg));
        float y2 = map(avg, -1, 1, r-dr, r+dr) * sin(radians(deg));

        contour.vertex(x2, y2);

        pushMatrix();
        translate(width/2, height/2, frequency*0.4f);
        if (hat) {
          rotateY(angle-inc);
        } else if (snare) {
          rotateX(angle+inc);
        }
        strokeWeight(1+avg);
        stroke(255, x2, y2, frequency/10);
        line(x, y, x2, y2);
        popMatrix();

        pushMatrix();
        stroke(255);
        strokeWeight(2+avg);
        point(x2, y2);
        if (avg > 60) {
          noStroke();
          fill(255, 220, 200, 50);
          sphere(x2);
        }
        popMatrix();
      }
      contour.endShape();
      shape(contour);

      // incrementation
      inc += 1;
    }
  }

  public void findNote() {
    fft.forward(in.mix);

    // getFreq takes a frequency in Hz, so max[i] holds the amplitude of the band containing i Hz,
    // for every whole Hz up to Nyquist (22050 calls per frame).
    for (int i = 0; i < sampleRate/2; i++) {
      max[i] = fft.getFreq(i);
    } 

    //passe et trouve le maximum
    maximum = max(max);


    // On a tie the last matching index wins, so frequency ends as the highest Hz sharing the peak.
    for (int i = 0; i < max.length; i++) {
      if (max[i] == maximum) {
        //stocke la frequence max (pas la phase)
        frequency = i;
      }
    }

    // With frequency 446 the ratio is 1 and midi is 69. A frequency of 6 gives -Infinity and below
    // 6 gives NaN, which the int cast turns into Integer.MIN_VALUE or 0.
    midi = 69 + 12*log((frequency-6) / 440);
    n = (int) midi;

    // fin du morceau : tout quitter
    if (!player.isPlaying()) {
      stop();
      exit();
    }
  }

  // start

  public void mouseReleased() {
    // Guards against restarting the player on later clicks.
    if (!premiere) {
      premiere = true;
      player.play();
    }
  }

  // ferme l'entree audio et arrete Minim
  @Override
  public void stop()
  {
    in.close();
    minim.stop();
    super.stop();
  }

  // l'ecouteur
  class BeatListener implements AudioListener
  {
    private BeatDetect beat;
    AudioInput in;

    BeatListener(BeatDetect beat, AudioInput in)
    {
      this.in = in;
      this.in.addListener(this);
      this.beat = beat;
    }

    // surcharge les samples avec beatdetect
    public void samples(float[] samps)
    {
      synchronized (beat) {
        beat.detect(in.mix);
      }
    }

    public void samples(float[] left, float[] right)
    {
      synchronized (beat) {
        beat.detect(in.mix);
      }
    }
  }

  public static void main(String[] args) {
    PApplet.main(new String[]{"--present", "--bgcolor=#666666", "--stop-color=#cccccc", "Abba"});
  }
}
