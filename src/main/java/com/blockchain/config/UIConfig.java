/*
 * Spring configuration that supplies the ScenesController bean with an FXML loading strategy and
 * starts the JavaFX application once the context is refreshed. load reads /view/fxml/<name>.fxml,
 * asks the Spring context for the controller, and returns the loaded root together with its
 * controller.
 */
package com.blockchain.config;

import java.io.IOException;
import java.io.InputStream;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.util.Pair;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

@Configuration
public class UIConfig {

    public static final String FXML_DIR = "/view/fxml/";

    @Autowired
    private ApplicationContext context;

    @Bean
    public ScenesController getSceneSwitcher() {
        return new ScenesController() {
            @Override
            Pair<Parent, Object> load(String fxmlName, Object root) {
                //загрузка fxml с доступом к бинам spring
                FXMLLoader loader = new FXMLLoader();
                loader.setLocation(UIConfig.class.getResource(FXML_DIR + fxmlName + ".fxml"));
                loader.setClassLoader(UIConfig.class.getClassLoader());
                // Controllers are looked up by a bean name equal to their fully qualified class
                // name, which is why MainController's @Component value is its own class name; a
                // controller without such a bean name makes getBean throw.
                loader.setControllerFactory(aClass -> context.getBean(aClass.getName()));
                if (root != null) {
                    loader.setRoot(root);
                }

                // The FXML is read from this stream, while the location set above is still what
                // relative references inside the FXML resolve against.
                try (InputStream fxml = UIConfig.class.getResourceAsStream(FXML_DIR + fxmlName + ".fxml")) {
                    Parent load = loader.load(fxml);
                    Object controller = loader.getController();
                    return new Pair<>(load, controller);
                } catch (IOException e) {
                    throw new RuntimeException("Ошибка при загрузке формы " + fxmlName, e);
                }
            }
        };
    }

    @EventListener(ContextRefreshedEvent.class)
    public void contextRefreshedEvent() {
        // Inside a @Configuration class this call goes through Spring's proxy and returns the
        // existing singleton bean, not a new anonymous subclass.
        UIApplication.setScenesController(getSceneSwitcher());
        // launch blocks until the application exits, so it runs on a new thread to let the event
        // listener return.
        new Thread(() -> UIApplication.launch(UIApplication.class)).start();
    }

}
