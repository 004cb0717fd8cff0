package io.taltenor.common.util.view.meta;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.taltenor.common.util.view.EnableViewProcessing;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.hateoas.EntityModel;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.MediaTypes;
import org.springframework.hateoas.config.EnableHypermediaSupport;
import org.springframework.stereotype.Component;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@SpringJUnitWebConfig(MetaDirectiveResponseAdviceTest.Config.class)
class MetaDirectiveResponseAdviceTest {

    @Autowired
    WebApplicationContext context;

    @Test
    void directiveAskedForAddsItsDataToTheResource() throws Exception {
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();

        mvc.perform(get("/things/one").queryParam("meta", "shout").accept(MediaTypes.HAL_JSON))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("one"))
                .andExpect(jsonPath("$.meta.shout").value("ONE"))
                .andExpect(jsonPath("$._links.self.href").value("/things/one"));

        mvc.perform(get("/things/one").accept(MediaTypes.HAL_JSON))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.meta").doesNotExist());
    }

    record Thing(String name) {
    }

    @RestController
    static class ThingController {
        @GetMapping("/things/one")
        EntityModel<Thing> one() {
            return EntityModel.of(new Thing("one"), Link.of("/things/one"));
        }
    }

    @Component
    static class ShoutMDH implements MetaDirectiveHandler<Thing, Void> {
        @Override
        public String getMetaDirectiveName() {
            return "shout";
        }

        @Override
        public boolean handles(Class<? extends Thing> resourceType) {
            return Thing.class.equals(resourceType);
        }

        @Override
        public <T extends Thing> void handle(Class<T> resourceType, Void args, List<MetaDirectiveResponseWrapper<T>> resources,
                                             BiFunction<String, MetaDirectiveResponseWrapper<T>, Optional<Object>> readPrerequisite,
                                             BiConsumer<Object, MetaDirectiveResponseWrapper<T>> metaInjector,
                                             MetaDirectiveProcessingMessages requestMessaging) {
            resources.forEach(r -> metaInjector.accept(r.getResource().name().toUpperCase(), r));
        }
    }

    @Configuration
    @EnableWebMvc
    @EnableHypermediaSupport(type = EnableHypermediaSupport.HypermediaType.HAL)
    @EnableViewProcessing
    @Import({ThingController.class, ShoutMDH.class})
    static class Config {
    }
}
