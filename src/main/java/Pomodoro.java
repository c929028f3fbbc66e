/*
 * A JavaFX countdown timer. start builds a fixed-size main window with a time label and PLAY,
 * RESET and settings buttons, and one ButtonEventHandler handles all of them by switching on the
 * button id. PLAY starts a background thread running CountdownRunnable; it shares counter,
 * timeleft and the hour, minute and second fields with the handler and sends label updates to the
 * FX thread through Platform.runLater. The settings button builds a new modal window on each
 * click, where "done" checks a minutes value and rewrites timeleft. A check menu item switches
 * colours through DarkModeEventHandler, and darkMode keeps that choice for the next time the
 * window opens.
 */
import java.io.File;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.AudioClip;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.sound.sampled.AudioSystem;

public class Pomodoro extends Application{
	/**
	 * counter is the number of seconds elapsed since PLAY and timeleft the full duration in
	 * seconds. s, hrs, min and sec are scratch fields written by both the ticker thread and the FX
	 * thread. initMin is the minutes value shown in the settings field.
	 */
	private int counter, timeleft, s, hrs, min, sec, initMin;
	/**
	 * Longest minutes text the "done" check accepts; it is also the settings field's preferred
	 * column count.
	 */
	private int checkLength = 4;
	private Thread thread;
	private Label lbTime, lbWarn, lbStatus, lbSetting, lbMins, lbTheme, lbDarkMode;
	private TextField tf;
	private Stage primaryStage, settingStage;
	private ButtonEventHandler bh;
	private Button  btPlay, btReset, btSetting;
	private AudioClip audio;
	private Scene primaryScene, settingScene;
	private MenuBar mb;
	private CheckMenuItem miDarkMode;
	/**
	 * darkMode outlives each settings window so a rebuilt window can take the theme back; running
	 * is the flag the ticker loop checks to keep going.
	 */
	private boolean darkMode, running;

	@Override
	public void start(Stage stage) throws Exception {
		// ステータス(ポモドーロ)
		timeleft = 1500;
		// Together with timeleft of 1500 seconds, this starts at 25 minutes, which matches initMin
		// and the "25:00" label text.
		counter = 0;
		initMin = 25;
		lbStatus = new Label("Pomodoro");
		lbStatus.setFont(new Font("YuGothic Medium", 24));


		// 残り時間表示用ラベル
		lbTime = new Label("25:00");
		lbTime.setFont(new Font("YuGothic Medium", 76));
		lbTime.setTextFill(Color.web("#8cc030"));


		// 設定ボタン
		btSetting = new Button();
		btSetting.setGraphic(new ImageView("setting.png"));
		btSetting.setBackground(new Background(new BackgroundFill(Color.web("#eee"), null, null)));
		// These ids are the only thing ButtonEventHandler dispatches on, so each string must match
		// a branch there.
		btSetting.setId("setting");


		// PLAYボタン
		btPlay = new Button("PLAY");
		btPlay.setGraphic(new ImageView("play.png"));
		btPlay.setId("play");
		btPlay.setFont(new Font("YuGothic Bold", 15));
		btPlay.setTextFill(Color.web("#fff"));
		btPlay.setBackground(new Background(new BackgroundFill(Color.web("#607D8B"), null, null)));
		btPlay.setPrefSize(120, 50);


		// RESETボタン
		btReset = new Button("RESET");
		btReset.setGraphic(new ImageView("reset.png"));
		btReset.setId("reset");
		btReset.setFont(new Font("YuGothic Bold", 15));
		btReset.setTextFill(Color.web("#fff"));
		btReset.setBackground(new Background(new BackgroundFill(Color.web("#607D8B"), null, null)));
		btReset.setPrefSize(120, 50);


		// イベントハンドラの登録
		bh = new ButtonEventHandler();
		// The same handler object serves every button, including the settings window's "done"
		// button added later.
		btPlay.addEventHandler(ActionEvent.ANY, bh);
		btReset.addEventHandler(ActionEvent.ANY, bh);
		btSetting.addEventHandler(ActionEvent.ANY, bh);


		// GridPaneにPLAY,RESETボタンを配置
		GridPane pane = new GridPane();
		pane.add(btPlay, 0, 0);
		pane.add(btReset, 1, 0);
		pane.setBackground(null);
		pane.setPadding(new Insets(0, 0, 25, 0));
		pane.setHgap(10);
		pane.setAlignment(Pos.CENTER);


		// 設定ボタンのレイアウト
		BorderPane settingButtonPane = new BorderPane();
		settingButtonPane.setTop(btSetting);
        	BorderPane.setAlignment(btSetting, Pos.CENTER_RIGHT);
		settingButtonPane.setPadding(new Insets(10, 10, 50, 0));


		// 縦方向に配置
		VBox box = new VBox();
		// The order of the adds sets the top-to-bottom order: settings button, status, time, then
		// the PLAY/RESET row.
		ObservableList children = box.getChildren();
		 children.add(settingButtonPane);
		 children.add(lbStatus);
		 children.add(lbTime);
		 children.addAll(pane);
		box.setBackground(null);
		box.setSpacing(20);
		box.setAlignment(Pos.TOP_CENTER);

		// メインシーンとステージの設定
		primaryScene = new Scene(box, 500, 500);
		primaryScene.setFill(Color.web("#eee"));
		// start leaves the Stage it is given unused and shows this newly created one instead.
		primaryStage = new Stage();
		primaryStage.setScene(primaryScene);
		primaryStage.setTitle("ポモドーロ");
		primaryStage.setResizable(false);
		primaryStage.show();
	}

	/**
	 * Background ticker: once a second it counts up and redraws the remaining time. When the time
	 * runs out it stops and sets the display back to the full duration; RESET interrupts it, and it
	 * ends at once.
	 */
	public class CountdownRunnable implements Runnable{
		@Override
		public void run() {
			while (true) {
				try {
					Thread.sleep(1000);
				}catch(InterruptedException e) {
					// RESET interrupts the sleep and has already reset the display.
					return;
				}

				// The counter rises after each one-second sleep, so the first redraw already shows
				// one second gone. With timeleft 1500 and counter 1, s is 1499, which gives min 24
				// and sec 59, shown as "24:59".
				counter++;
				// 時間の計算
				s = timeleft - counter;
				// Hours appear only when s reaches 3600 or more. With timeleft 5400 and counter 1,
				// s is 5399, which gives hrs 1, min 29, sec 59, shown as "01:29:59".
				hrs = s / 60 / 60;
				min = (s / 60) % 60;
				sec = s % 60;

				if (hrs <= 0) {
						// The lambda reads min and sec when the FX thread runs it, not when it is
						// posted.
						Platform.runLater(() -> lbTime.setText(String.format("%02d:%02d", min, sec)));
				}else if (hrs > 0) {
					Platform.runLater(() -> lbTime.setText(String.format("%02d:%02d:%02d", hrs, min, sec)));
				}

				// At this point s is 0 and "00:00" has been posted. The clip plays only if the
				// sound system reports at least one mixer; otherwise a message goes to standard
				// output. The extra one-second sleep keeps "00:00" on screen before the reset
				// below.
				if (counter == timeleft) {
					// 作業時間終わり
					if (AudioSystem.getMixerInfo().length > 0) {
						audio = new AudioClip(new File("Ding.mp3").toURI().toString());
						audio.play();
					}else {
						System.out.println("再生できませんでした。オーディオデバイスの状態を確認してください。");
					}
					try {
						Thread.sleep(1000);
					}catch(InterruptedException e) {
						return;
					}
					running = false;
				}
				// Also ends the loop when RESET cleared the flag between ticks, though RESET's
				// interrupt usually ends it earlier.
				if (running == false) {
					break;
				}
			}

			// 時間のリセット
			counter = 0;
			// With counter at 0, the label shows the full duration again, for example "25:00" for
			// 1500.
			s = timeleft - counter;
			hrs = s / 60 / 60;
			min = (s / 60) % 60;
			sec = s % 60;

			if (hrs <= 0) {
				Platform.runLater(() -> lbTime.setText(String.format("%02d:%02d", min, sec)));
			}else if (hrs > 0) {
				Platform.runLater(() -> lbTime.setText(String.format("%02d:%02d:%02d", hrs, min, sec)));
			}

			// PLAY was disabled while this thread ran; the runnable re-enables it only after a
			// normal finish.
			Platform.runLater(() -> btPlay.setDisable(false));

		}
	}

	private class ButtonEventHandler implements EventHandler<ActionEvent>{
		@Override
		public void handle(ActionEvent event) {

			// Every registered target is a Button whose id picks the branch below.
			String id = ((Button)event.getTarget()).getId();

			if (id.equals("play")) {
				// Stays disabled until the countdown ends or RESET runs, so only one ticker thread
				// runs from this button at a time.
				btPlay.setDisable(true);
				running = true;
				thread = new Thread(new CountdownRunnable());
				thread.start();
			}else if (id.equals("reset")) {
				// タイマーのリセット
				if (thread != null) {
					// Clears the flag and wakes the sleeping thread, so it ends at once.
					running = false;
					thread.interrupt();
				}
				// The UI thread resets the counter and redraws at once, whether or not a ticker
				// thread was running.
				counter = 0;
				s = timeleft - counter;
				hrs = s / 60 / 60;
				min = (s / 60) % 60;
				sec = s % 60;

				if (hrs <= 0) {
					lbTime.setText(String.format("%02d:%02d", min, sec));
				}else if (hrs > 0) {
					lbTime.setText(String.format("%02d:%02d:%02d", hrs, min, sec));
				}

				btPlay.setDisable(false);
			}else if (id.equals("setting")) {
				// メニューバーの作成
				mb = new MenuBar();
				// Each click rebuilds the menu bar, labels, text field and scene, and replaces the
				// fields, so DarkModeEventHandler always styles the newest window.
				mb.setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY, null, null)));
				lbTheme = new Label("テーマ変更");
				lbTheme.setStyle("-fx-font: 15px 'YuGothic Medium';");
				lbDarkMode = new Label("ダークモード");
				lbDarkMode.setStyle("-fx-font: 15px 'YuGothic Medium';");
				Menu menu = new Menu("");
				menu.setGraphic(lbTheme);
				miDarkMode = new CheckMenuItem("");
				miDarkMode.setGraphic(lbDarkMode);
				lbTheme.setTextFill(Color.BLACK);
				lbDarkMode.setTextFill(Color.BLACK);
				DarkModeEventHandler handler = new DarkModeEventHandler();
				// The menu gets the action events of its items, so the event target in
				// DarkModeEventHandler is the CheckMenuItem miDarkMode.
				menu.addEventHandler(ActionEvent.ANY, handler);

				// ポモドーロ時間の設定
				lbSetting = new Label("タイマー時間");
				lbSetting.setFont(new Font("YuGothic Medium", 15));
				lbMins = new Label("mins");
				lbWarn = new Label("");
				lbWarn.setFont(new Font("YuGothic Bold", 15));

				Button button = new Button("完了");
				button.setId("done");
				button.addEventHandler(ActionEvent.ANY, bh);
				button.setFont(new Font("YuGothic Medium", 15));

				// The field is pre-filled with initMin, the last accepted value, or 25 at first.
				tf = new TextField();
				tf.setPrefColumnCount(checkLength);
				tf.setText(String.valueOf(initMin));
				tf.setFont(new Font("YuGothic Medium", 15));


				// メニューの設定
				mb.getMenus().add(menu);
				menu.getItems().add(miDarkMode);


				// GridPaneに配置
				GridPane pane = new GridPane();
				pane.add(tf, 0, 0);
				pane.add(lbMins, 1, 0);
				pane.add(button, 2, 0);
				pane.setBackground(null);
				pane.setPadding(new Insets(0, 0, 25, 0));
				pane.setHgap(10);
				pane.setAlignment(Pos.CENTER);


				// VBoxに配置
				VBox box = new VBox();
				ObservableList children = box.getChildren();
				children.add(lbSetting);
				children.addAll(pane);
				children.add(mb);
				children.add(lbWarn);
				box.setBackground(null);
				box.setSpacing(20);
				box.setPadding(new Insets(5));
				box.setAlignment(Pos.TOP_CENTER);

				// 設定シーンとステージの設定
				settingScene = new Scene(box, 250, 250);
				settingScene.setFill(Color.web("#eee"));
				settingStage = new Stage();
				settingStage.setScene(settingScene);
				settingStage.setTitle("設定");
				settingStage.setResizable(false);
				// Window-modal with the main window as owner, so the main window takes no input
				// until this one closes.
				settingStage.initOwner(primaryStage);
				settingStage.initModality(Modality.WINDOW_MODAL);

				// ダークモードであれば適用
				if (darkMode == true) {
					// New controls start with the light colours, so the saved choice is applied
					// again and the menu item is ticked to match.
					primaryScene.setFill(Color.web("#303030"));
					settingScene.setFill(Color.web("#303030"));
					btSetting.setGraphic(new ImageView("setting-dark.png"));
					btSetting.setBackground(new Background(new BackgroundFill(Color.web("#303030"), null, null)));
					lbStatus.setTextFill(Color.web("#ababab"));
					lbSetting.setTextFill(Color.web("#ababab"));
					lbMins.setTextFill(Color.web("#ababab"));
					lbTheme.setTextFill(Color.web("#ababab"));
					lbDarkMode.setTextFill(Color.web("#ababab"));
					mb.setBackground(new Background(new BackgroundFill(Color.web("#424242"), null, null)));
					miDarkMode.setSelected(true);
				}
				settingStage.show();
			}else if (id.equals("done")) {
				try {
					// ポモドーロ時間を文字列からint型へ直す
					min = Integer.parseInt(tf.getText());

					// タイマーが動いていたら例外を発生させる
					if (thread != null && thread.isAlive()) {
						// Parsing comes first, so text that is not a number shows the "integer"
						// warning even while the timer runs.
						throw new RunningTimerException();
					}
					// 正の数であるかを判定
					if (min <= 0) {
						// Zero and negative values share the NumberFormatException branch and its
						// warning with text that does not parse.
						throw new NumberFormatException();
					}

					// 入力された値が４桁以内であるかを判定
					if (tf.getText().length() > checkLength) {
						// Checks the raw text, not the number: "0025" has four characters and
						// passes, while "12345" fails.
						throw new NumberExcessiveException();
					}

					// 各値の計算
					initMin = Integer.parseInt(tf.getText());
					// For 90 minutes, timeleft is 5400; with counter 0, hrs is 1, min 30 and sec
					// 0, shown as "01:30:00".
					timeleft = min * 60;
					s = timeleft - counter;
					hrs = s / 60 / 60;
					min = (s / 60) % 60;
					sec = s % 60;
					if (hrs <= 0) {
						lbTime.setText(String.format("%02d:%02d", min, sec));
					}else if (hrs > 0) {
						lbTime.setText(String.format("%02d:%02d:%02d", hrs, min, sec));
					}
					// The window closes only on success; on any failure it stays open with the
					// warning in lbWarn.
					settingStage.close();
				}catch(RunningTimerException e1) {
					lbWarn.setText("タイマーをリセットしてから\n設定してください");
					lbWarn.setTextFill(Color.DEEPPINK);
				}catch(NumberFormatException e2) {
					lbWarn.setText("正の整数で入力してください");
					lbWarn.setTextFill(Color.DEEPPINK);
				}catch(NumberExcessiveException e3) {
					lbWarn.setText("4桁以内で入力してください");
					lbWarn.setTextFill(Color.DEEPPINK);
				}
			}
		}
	}

 	/**
 	 * Thrown only to pick the "reset the timer first" warning in the "done" branch.
 	 */
 	private class RunningTimerException extends Exception{}

 	/**
 	 * Thrown only to pick the length warning when the text exceeds checkLength characters.
 	 */
 	private class NumberExcessiveException extends Exception{}

 	private class DarkModeEventHandler implements EventHandler<ActionEvent>{
 		@Override
 		public void handle(ActionEvent event) {
 			// The check state after the click decides the theme for both scenes and the settings
 			// controls, and darkMode records it for the next settings window.
 			if (((CheckMenuItem)event.getTarget()).isSelected()) {
 				primaryScene.setFill(Color.web("#303030"));
 				settingScene.setFill(Color.web("#303030"));
 				btSetting.setGraphic(new ImageView("setting-dark.png"));
				btSetting.setBackground(new Background(new BackgroundFill(Color.web("#303030"), null, null)));
 				lbStatus.setTextFill(Color.web("#ababab"));
 				lbSetting.setTextFill(Color.web("#ababab"));
 				lbMins.setTextFill(Color.web("#ababab"));
 				lbTheme.setTextFill(Color.web("#ababab"));
 				lbDarkMode.setTextFill(Color.web("#ababab"));
 				mb.setBackground(new Background(new BackgroundFill(Color.web("#424242"), null, null)));
 				darkMode = true;
 			}else {
 				primaryScene.setFill(Color.web("#eee"));
 				settingScene.setFill(Color.web("#eee"));
 				btSetting.setGraphic(new ImageView("setting.png"));
				btSetting.setBackground(new Background(new BackgroundFill(Color.web("#eee"), null, null)));
 				lbStatus.setTextFill(Color.BLACK);
 				lbSetting.setTextFill(Color.BLACK);
 				lbMins.setTextFill(Color.BLACK);
 				lbTheme.setTextFill(Color.BLACK);
 				lbDarkMode.setTextFill(Color.BLACK);
 				mb.setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY, null, null)));
 				darkMode = false;
 			}
 		}
 	}
	public static void main(String[] args){
		// launch creates the application instance and calls start on the FX thread.
		Application.launch(args);
	}
}
